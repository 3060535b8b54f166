/*
 * Reads WorkflowMapping.xml from the working directory once and turns it into two static tables.
 * The first maps each upper-cased client workflow alias to the real workflow name. The second maps
 * each real workflow name to a table of upper-cased client parameter aliases and their real input
 * names. Both getters upper-case their argument and, when no mapping matches, return the
 * upper-cased alias itself.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the WLPI workflow names mapping configuration file
 *
 */
public class WMapping {
	protected static final String mappingFileName = "WorkflowMapping.xml";
	
	public static final String ROOT_TAG = "WorkflowMapping";
    public static final String WORKFLOW_TAG = "Workflow";
    public static final String PARAMETER_TAG = "parameter";
    public static final String CLIENTWORKFLOWALIAS_ATTR = "client-alias-name";
    public static final String REALWORKFLOWNAME_ATTR = "workflow-real-name";
    public static final String CLIENTPARAMETERALIAS_ATTR = "client-form-name";
    public static final String REALPARAMETERNAME_ATTR = "workflow-input-name";

	/**
	 * Parsed file shared by both extract methods, so the file is read at most once after a
	 * successful load. A failed load leaves it null, so the next call reads the file again. This
	 * initialiser must stay above the two map fields: static initialisers run in textual order,
	 * and if it ran later it would reset the loaded document to null.
	 */
	protected static Document mappingDocument = null;
		
	protected static void loadMappingDocument() throws GeneralWorkflowException {
		if (mappingDocument == null) {
			FileInputStream in = null;
			try {
				 // Using the Xerces parser to read an XML document from the local hard disk
				DOMParser parser = new DOMParser();
				// External general and parameter entities are switched off, so the parser does not
				// resolve entities that point outside the file.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  			    in = new FileInputStream(mappingFileName);
  			    InputSource inp = new InputSource(in);
				parser.parse(inp);
				mappingDocument = parser.getDocument();
			}
			catch (FileNotFoundException e) {
                // Create a marker file showing where the mapping file is expected
                try
                {
                    // Leaves an empty marker file named after the mapping file in the working
                    // directory. Any failure writing it is ignored, so the not-found exception
                    // below is still thrown.
                    FileOutputStream fo = new FileOutputStream(mappingFileName + "_shouldBeHere");
                    fo.write(0);
                    fo.close();
                }
                catch (Exception f) { };
				throw new GeneralWorkflowException("MAPPING_FILE_NOT_FOUND", mappingFileName);
			}
			catch (IOException e) {
				throw new GeneralWorkflowException("MAPPING_FILE_READ_ERROR", mappingFileName);
			}
			catch (SAXException e) {
				throw new GeneralWorkflowException("SAX_PARSER_ERROR", e.getMessage());
			}
			finally {
				// A failure while closing is swallowed so that it cannot hide the exception
				// already being thrown.
				if (in != null) try { in.close(); } catch (IOException e) { };
			}
		}		
	}
	
	protected static Hashtable extractWorkflowMapping() {
		try {
			loadMappingDocument();
		} catch (GeneralWorkflowException e) {
			e.printStackTrace();
			return null;
		}
		Hashtable result = new Hashtable();
		try {
			List workflows = XMLTools.getChildElements(mappingDocument.getDocumentElement(), WORKFLOW_TAG);
			for (int i = 0; i < workflows.size(); i++) {
				Element workflow = (Element) workflows.get(i);
				String wClientAlias = workflow.getAttribute(CLIENTWORKFLOWALIAS_ATTR);
				String wRealName = workflow.getAttribute(REALWORKFLOWNAME_ATTR);
				// The DOM getAttribute returns "" for a missing attribute, so the length test is
				// what drops workflows that have no real name. Example: client-alias-name="loan"
				// with workflow-real-name="LoanFlow" stores "LOAN" -> "LoanFlow".
				if ((wClientAlias != null) && (wRealName.length() > 0))
					result.put(wClientAlias.toUpperCase(), wRealName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	protected static Hashtable extractParameterMapping() {
		try {
			loadMappingDocument();
		} catch (GeneralWorkflowException e) {
			e.printStackTrace();
			return null;
		}
		Hashtable result = new Hashtable();
		try {
			List workflows = XMLTools.getChildElements(mappingDocument.getDocumentElement(), WORKFLOW_TAG);
			for (int i = 0; i < workflows.size(); i++) {
				Element workflow = (Element) workflows.get(i);
				String wRealName = workflow.getAttribute(REALWORKFLOWNAME_ATTR);
				if (wRealName != null) {
					Hashtable parametersMap;
					// When several Workflow elements share a real name, their parameters are
					// merged into one table. A later duplicate alias overwrites an earlier one.
					if (result.containsKey(wRealName))
						parametersMap = (Hashtable) result.get(wRealName);
					else
						parametersMap = new Hashtable();
    				// An error while reading one workflow's parameters is printed, and the partial
    				// table is still stored below.
    				try {
      					List parameters = XMLTools.getChildElements(workflow, PARAMETER_TAG);
      					for (int j = 0; j < parameters.size(); j++) {
 		     				Element parameter = (Element) parameters.get(j);
							String pClientAlias = parameter.getAttribute(CLIENTPARAMETERALIAS_ATTR);
							String pRealName = parameter.getAttribute(REALPARAMETERNAME_ATTR);
							if ((pClientAlias != null) && (pRealName != null)) 
								parametersMap.put(pClientAlias.toUpperCase(), pRealName);
						}
    				} catch (Exception e) { 
						e.printStackTrace();
					}
					result.put(wRealName, parametersMap);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Both maps are built during class initialisation and are null when the mapping file cannot be
	 * loaded; the look-ups below then map nothing.
	 */
	public static Map workflowMapping = extractWorkflowMapping();
	/**
	 * Runs after workflowMapping has been built and reuses the document cached by that first load.
	 */
	public static Map parameterMapping = extractParameterMapping();
	
	public static String getWorkflowRealName(String workflowAliasName) {
		// A null alias throws NullPointerException here. Example: "loan" becomes "LOAN" and maps
		// to "LoanFlow", while an unknown "foo" is returned as "FOO".
		workflowAliasName = workflowAliasName.toUpperCase();
		String result = workflowAliasName;
		if ((workflowMapping != null) && workflowMapping.containsKey(workflowAliasName))
			result = (String) workflowMapping.get(workflowAliasName);
		return result;
	}
	
	public static String getWorkflowParameterRealName(String workflowRealName, String parameterAliasName) {
		parameterAliasName = parameterAliasName.toUpperCase();
		String result = parameterAliasName;
		// The workflow key is matched exactly and is not upper-cased, so callers must pass the
		// real name as written in the file, for example the value from getWorkflowRealName.
		if ((parameterMapping != null) && parameterMapping.containsKey(workflowRealName)) {
			Map parameters = (Map)parameterMapping.get(workflowRealName);
			if (parameters.containsKey(parameterAliasName))
				result = (String) parameters.get(parameterAliasName);
		}
		return result;
	}
}
