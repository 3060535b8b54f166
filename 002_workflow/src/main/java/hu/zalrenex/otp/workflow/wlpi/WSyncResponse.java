/*
 * Wraps the text of a synchronous workflow response and parses it once at construction with
 * WResponseBasicParser. The response counts as valid only when the parser finds an instance id,
 * and only then are the instance id, template definition id and element types stored; otherwise
 * they stay null.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.xml.WResponseBasicParser;

import java.io.Serializable;
import java.util.HashSet;

public class WSyncResponse implements Serializable {
    private String responseText;
    private boolean validResponse;
    private String instanceId = null;
    private String templateDefId = null;
	private HashSet responseTypes = null;
    
    public WSyncResponse(String response)
    {
        this.responseText = response;
        parseForId();
    }
    
    /**
     * Each call runs a new parser over the text; it asks for the instance id twice, once for
     * validity and once to store it.
     */
    public void parseForId()
    {
    	WResponseBasicParser basicParser = new WResponseBasicParser(responseText);
    	this.validResponse = basicParser.getInstanceId()!= null;
        
        if (validResponse)
        {
            this.instanceId = basicParser.getInstanceId();
            this.templateDefId = basicParser.getTemplateDefinitionId();
			this.responseTypes = basicParser.getElementTypes();
        }
    }
    
    public String getResponseText()
    {
        return responseText;
    }
    
    public boolean isValidResponse()
    {
        return validResponse;
    }
    
    public String getInstanceId()
    {
        return instanceId;
    }
    
    public String getTemplateDefinitionId()
    {
        return templateDefId;
    }
}
