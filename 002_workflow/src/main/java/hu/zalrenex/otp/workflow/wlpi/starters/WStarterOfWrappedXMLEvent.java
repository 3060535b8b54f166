/*
 * Starts a workflow after translating its template name and parameter names to their engine-side
 * names, and converts start events between XML and maps. The name mapping comes from WMapping, and
 * the actual start and the XML logging come from the inherited WStarterOfXMLEvent methods. The two
 * _LATER methods build and parse a different nested layout, in which the workflow part is an
 * element named "WF-" plus the template name, wrapping GeneratedInstanceId and Variables. The
 * public XMLEventToMap still reads the parent's flat layout.
 */
package hu.zalrenex.otp.workflow.wlpi.starters;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.exceptions.XMLFormatException;
import hu.zalrenex.otp.workflow.wlpi.WContext;
import hu.zalrenex.otp.workflow.wlpi.WMapping;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WStarter örökítése, hogy az XML formátumban van meghívva a Workflow.
 */

public class WStarterOfWrappedXMLEvent extends WStarterOfXMLEvent {
    /**
     * Uses the parent's class name, so this class logs under the same category as
     * WStarterOfXMLEvent.
     */
    protected static final Category log = Category.getInstance(
            WStarterOfXMLEvent.class.getName());

    /**
     * Put in front of the template name to form the wrapper element name in the _LATER layout,
     * e.g. "Loan" becomes "WF-Loan".
     */
    public static final String TEMPLATENAME_TAG_PREFIX = "WF-";
    public static final String ROOTELEMENT_TAG = "StartWorkflow";


    public WStarterOfWrappedXMLEvent(WContext context) {
        super(context);
    }

    /**
     * Fel kell tölteni egy Map-al az adatokkal.
     * Spéci adat: TemplateName, GeneratedInstanceId.
     * A Map kulcsa a WL változó neve vagy a ROES keretrendszer neve lehet
     * (a nevezési konvenciónknak megfelelően).
     */
    public String startWorkflow(String templateId, Map mapParams) throws GeneralWorkflowException {
        try {
            // The real template name goes into the caller's own map as TemplateName, so the caller
            // sees that key after the call.
            String realWorkflowName = WMapping.getWorkflowRealName(templateId);
            mapParams.put(TEMPLATENAME_TAG, realWorkflowName);
            // a paraméterek leképezése
            Hashtable newParams = new Hashtable();
            // The keys are copied first so the loop reads a fixed snapshot of the key set.
            Vector keys = new Vector(mapParams.keySet());
            for (int i = 0, n = keys.size(); i < n; i++) {
                String name = (String) keys.get(i);
                Object value = mapParams.get(name);
                // These three keys are passed through under their own names; every other key is
                // renamed through WMapping for this template. A null value makes Hashtable.put
                // throw, and the result is a GeneralWorkflowException.
                if (
                        name.equals(GENERATEDINSTANCEID_TAG) ||
                        name.equals(TEMPLATEID_TAG) ||
                        name.equals(TEMPLATENAME_TAG)) {
                    newParams.put(name, value);
                } else {
                    newParams.put(WMapping.getWorkflowParameterRealName(realWorkflowName, name), value);
                }
            }
            mapParams = newParams;
            // No technical parameters are passed, so the message gets no TechnicalInfo part; the
            // inherited string overload then starts the instance through the load balancer.
            String xmlMessage = createXMLEventFromMap(mapParams, null);
            return startWorkflow(templateId, xmlMessage);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * A Map bemenő paraméterek helyesek, át nem kell nevezni!
     */
    public static String createXMLEventFromMap_LATER(Map params) throws GeneralWorkflowException {
        try {
            // Starts from a text skeleton holding only the root, parses it to DOM, and then grows
            // the tree. With TemplateName "Loan" and a key amount=5, the result is
            // StartWorkflow/WF-Loan, holding GeneratedInstanceId and Variables/amount with text
            // "5".
            StringBuffer xmlText = new StringBuffer("<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?>\n");
            xmlText.append("<" + ROOTELEMENT_TAG + ">\n");
            xmlText.append("</" + ROOTELEMENT_TAG + ">\n");
            Document domContent = XMLTools.XMLStringToDOM(xmlText.toString(), null);
            Element root = domContent.getDocumentElement();
            Element child = domContent.createElement(TEMPLATENAME_TAG_PREFIX + (String) params.get(TEMPLATENAME_TAG));
            root.appendChild(child);
            root = child;
            child = domContent.createElement(GENERATEDINSTANCEID_TAG);
            child.appendChild(domContent.createTextNode((String) params.get(GENERATEDINSTANCEID_TAG)));
            root.appendChild(child);
            child = domContent.createElement(VARIABLEROOT_TAG);
            root.appendChild(child);
            root = child;
            Vector keys = new Vector(params.keySet());
            for (int i = 0, n = keys.size(); i < n; i++) {
                String name = (String) keys.get(i);
                if (name.equals(GENERATEDINSTANCEID_TAG) ||
                        name.equals(TEMPLATEID_TAG) ||
                        name.equals(TEMPLATENAME_TAG))
                    continue;
                child = domContent.createElement(name);
                // A null variable value fails at toString, and the exception is wrapped in
                // GeneralWorkflowException.
                child.appendChild(domContent.createTextNode(params.get(name).toString()));
                root.appendChild(child);
            }
            return XMLTools.DOMToXMLString(domContent, "ISO-8859-2");
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * A Map bemenő paraméterek helyesek, át nem kell nevezni!
     */
    protected static Map XMLEventToMap_LATER(Document domContent) throws GeneralWorkflowException {
        try {
            Map map = new Hashtable();
            Element root = domContent.getDocumentElement();
            if (!root.getTagName().equals(ROOTELEMENT_TAG))
                throw new XMLFormatException("BAD_ROOT_ELEMENT", root.getTagName());
            // The element returned here is the workflow part, and its tag is stored unchanged, so
            // a "WF-Loan" element gives TemplateName "WF-Loan".
            root = XMLTools.getChildOfElement(root, null);
            if (root == null)
                throw new XMLFormatException("MISSING_WORKFLOW_PART", null);
            map.put(TEMPLATENAME_TAG, root.getNodeName());
            Element child = XMLTools.getChildOfElement(root, GENERATEDINSTANCEID_TAG);
            if (child != null) {
                String text = XMLTools.getElementText(child);
                if (text != null)
                    map.put(GENERATEDINSTANCEID_TAG, text);
            }
            root = XMLTools.getChildOfElement(root, VARIABLEROOT_TAG);
            if (root == null)
                throw new XMLFormatException("MISSING_VARIABLE_PART", null);
            // Only element children count; an element with no text is stored as an empty string.
            NodeList childs = root.getChildNodes();
            for (int i = 0, n = childs.getLength(); i < n; i++) {
                if (childs.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    child = (Element) childs.item(i);
                    String text = XMLTools.getElementText(child);
                    if (text != null)
                        map.put(child.getTagName(), text);
                    else
                        map.put(child.getTagName(), "");
                }
            }
            return map;
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    // Public conversion

    /**
     * A Map bemenő paraméterek helyesek, át nem kell nevezni!
     */
    public static Map XMLEventToMap(String xmlText) throws GeneralWorkflowException {
        try {
            // This calls the inherited protected XMLEventToMap(Document), not XMLEventToMap_LATER,
            // so it expects the flat layout.
            return XMLEventToMap(XMLTools.XMLStringToDOM(xmlText, null));
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }
}
