/*
 * Abstract entry point for starting a workflow from a template id, with parameters given either as
 * maps of values and types or as ready XML. getImplementation always returns a WStarterOfXMLEvent
 * for the given context, with the class-wide template-names-as-id flag already applied.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.wlpi.starters.WStarterOfXMLEvent;

import java.util.Map;

public abstract class WStarter { 

	/**
	 * Default copied into each starter by getImplementation; changing it affects only starters
	 * created afterwards.
	 */
	protected static boolean TEMPLATENAMESASID_MODE = false;

	protected WContext context;
	protected boolean templateNamesAsId;

	public WStarter()
	{}

   /**
	* This method gives back the proper implementation pointer.
	*/ 
	public static WStarter getImplementation(WContext context) throws GeneralWorkflowException {
		WStarter starter = new WStarterOfXMLEvent(context);
		starter.setTemplateNamesAsId(TEMPLATENAMESASID_MODE);
		return starter;
	}

	public void setTemplateNamesAsId(boolean asid) throws GeneralWorkflowException {
		templateNamesAsId = asid;
	}

   /**
	* This method gives back the implementation related identifier of the response.
	*/ 
	public abstract String startWorkflow(String templateId, Map parameters, Map parTypes) throws GeneralWorkflowException;
	public abstract String startWorkflow(String templateId, String parametersXML) throws GeneralWorkflowException;
	
}
