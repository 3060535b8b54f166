/*
 * Starts workflow instances from a map of variables by turning the map into an XML start message
 * and passing it to the LoadBalancer from the WContext. The start can run plainly, by
 * organization, or synchronously, with the synchronous result returned through WResponseOfEJB.
 * createXMLEventFromMap and XMLEventToMap write and read the same layout: StartWorkflow, holding
 * TemplateName, Variables and an optional TechnicalInfo. Every start passes its input XML, and for
 * synchronous starts its result, to doWorkflowXmlLog. That method is switched on by a static flag
 * and can write the XML to files laid out by a properties bundle, which is cached in a static
 * field under a lock.
 */
package hu.zalrenex.otp.workflow.wlpi.starters;

import com.bea.document.DocumentFactory;
import com.bea.document.IDocument;

import hu.zalrenex.otp.mw.access.LoadBalancer;
import hu.zalrenex.otp.mw.access.WorkflowState;
import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.exceptions.XMLFormatException;
import hu.zalrenex.otp.workflow.wlpi.WAnswerFactory;
import hu.zalrenex.otp.workflow.wlpi.WContext;
import hu.zalrenex.otp.workflow.wlpi.WResponseOfEJB;
import hu.zalrenex.otp.workflow.wlpi.WStarter;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WStarter örökítése, hogy az XML formátumban van meghívva a Workflow.
 */

public class WStarterOfXMLEvent extends WStarter {

    /**
     * These are the element names that both the builder and the parser rely on.
     * GeneratedInstanceId and TemplateId are never written by createXMLEventFromMap.
     */
    public static final String GENERATEDINSTANCEID_TAG = "GeneratedInstanceId";
    public static final String TEMPLATEID_TAG = "TemplateId";
    public static final String TEMPLATENAME_TAG = "TemplateName";
    public static final String ROOTELEMENT_TAG = "StartWorkflow";
    public static final String VARIABLEROOT_TAG = "Variables";
    public static final String VARIABLE_TAG = "Variable";
    public static final String VARIABLENAME_TAG = "Name";
    public static final String VARIABLEVALUE_TAG = "Value";
    public static final String TECHVARIABLES_TAG = "TechnicalInfo";
    private static final String JMS_FACTORY = "com.bea.wlpi.QueueConnectionFactory";
    private static final String JMS_QUEUE = "com.bea.wlpi.EventQueue";
    /**
     * While this is false, doWorkflowXmlLog returns at once, and the properties file is never
     * read.
     */
    public static boolean XMLLOGPARAMS_ENABLED = false; // Property paraméter módosítható

    public static final String XMLLOGPARAMS_FILE = "WorkflowXmlLogParams.properties";
    /**
     * This is the fallback location, used only when the system class loader cannot find the
     * properties file.
     */
    public static final String XMLLOGPARAMS_PATH_URL = "file:/C:/";
    /**
     * When true, each log call drops the cached bundle and reads the file again, so edits to it
     * take effect without a restart.
     */
    public static boolean alwaysRefreshLoaderPathFiles = true;
    public static boolean debug = false;
    /**
     * This is the lock object for reading and replacing the cached bundle in doWorkflowXmlLog.
     */
    private static String toSync = "";
    /**
     * This stays null until a load succeeds, and it is cleared by doWorkflowXmlLog before each
     * reload.
     */
    private static ResourceBundle XMLLOGPARAMS_PROPS = null;

    protected static final Category log = Category.getInstance(
            WStarterOfXMLEvent.class.getName());

    //  ---------------------------------------------------------------------------------------

    public static void loadLoaderPathClasses() {
        // A property fájlt először a classLoader keresi meg,
        // ha ott nincs, a fix útvonalról töltjük be.

        if (debug)
            System.out.println("*** Loading WorkflowXmlLog property file...");

        // Looks up the file on the system classpath first, then falls back to the fixed file URL.
        // Failures are printed rather than thrown. If a load fails while an earlier bundle is
        // still set, that bundle stays in place and no warning is printed.
        URL propsURL = ClassLoader.getSystemResource(XMLLOGPARAMS_FILE);
        try {
            if (propsURL == null) {
                propsURL = new URL(XMLLOGPARAMS_PATH_URL + XMLLOGPARAMS_FILE);
                if (debug)
                    System.out.println("*** Loading " + propsURL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (propsURL != null) {
            try {
                InputStream in = propsURL.openStream();
                try {
                    // The stream is closed in the finally block even when parsing it throws.
                    XMLLOGPARAMS_PROPS = new PropertyResourceBundle(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        if (XMLLOGPARAMS_PROPS == null) {
            System.out.println("*** Warning: file cannot be found: '" + XMLLOGPARAMS_FILE + "'");
        }
    }

    //  ---------------------------------------------------------------------------------------

    public WStarterOfXMLEvent(WContext context) {
        // Every start method gets its LoadBalancer from this context, so it must not be null.
        this.context = context;
    }

    // Functional
    /**
     * Fel kell tölteni egy Map-al az adatokkal.
     * Spéci adat: TemplateId, GeneratedInstanceId.
     */
    public String startWorkflow(String templateId, Map mapParams, Map techParams) throws GeneralWorkflowException {
        try {
            // The caller's map is modified, gaining TemplateName = templateId.
            mapParams.put(TEMPLATENAME_TAG, templateId);
            String xmlMessage = createXMLEventFromMap(mapParams, techParams);

            return startWorkflow(templateId, xmlMessage);
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * Organizáció szerinti indítás
     *
     * @param templateId   , WORKFLOW_TEMPLATE.NAME
     * @param organization , ORGANIZATION.NAME
     */
    public String startWorkflow(String templateId, String organization, Map mapParams) throws GeneralWorkflowException {
        try {
            mapParams.put(TEMPLATENAME_TAG, templateId);
            // Technical parameters are null here, so the message has no TechnicalInfo part.
            String xmlMessage = createXMLEventFromMap(mapParams, null);

            return startWorkflowOrg(templateId, organization, xmlMessage);
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * Workflow meghívása, válaszradással.
     */
    public void startWorkflowSync(String templateId, Map mapParams, Map techParams,
                                  WResponseOfEJB response, WAnswerFactory answerFactory) throws GeneralWorkflowException {
        try {
            mapParams.put(TEMPLATENAME_TAG, templateId);
            String xmlMessage = createXMLEventFromMap(mapParams, techParams);

            startWorkflowSync(templateId, xmlMessage, response, answerFactory);
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * A Msg - XML-formátumban
     */
    public String startWorkflow(String templateId, String xmlParams) throws GeneralWorkflowException {
        try {
            LoadBalancer loadBalancer = context.getLoadBalancer();
            // The input XML is logged only after the load balancer has returned an instance id, so
            // a failed start writes no log file.
            String strInstanceId = loadBalancer.startWorkflow(templateId, xmlParams);
            doWorkflowXmlLog(true, xmlParams, templateId, strInstanceId);

            return strInstanceId;
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * A Msg - XML-formátumban, organization indítás
     */
    public String startWorkflowOrg(String templateId, String organization, String xmlParams) throws GeneralWorkflowException {
        try {
            LoadBalancer loadBalancer = context.getLoadBalancer();
            // The load balancer takes the XML before the organization, which is the reverse of
            // this method's parameter order.
            String strInstanceId = loadBalancer.startWorkflowOrg(templateId, xmlParams, organization);
            doWorkflowXmlLog(true, xmlParams, templateId, strInstanceId);

            return strInstanceId;
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * A Msg - XML-formátumban
     */
    public void startWorkflowSync(String templateId, String xmlParams,
                                  WResponseOfEJB response, WAnswerFactory answerFactory) throws GeneralWorkflowException {
        try {
            LoadBalancer loadBalancer = context.getLoadBalancer();
            // The input and the result are each logged under the instance id from the returned
            // state, and the state is then handed to the response object together with the answer
            // factory.
            WorkflowState state = loadBalancer.startWorkflowSync(templateId, xmlParams);
            doWorkflowXmlLog(true, xmlParams, templateId, state.getInstanceId());
            doWorkflowXmlLog(false, new String(state.getResult()), templateId, state.getInstanceId());

            response.acquireSync(context, state, answerFactory);
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * A Map bemenő paraméterek helyesek, át nem kell nevezni!
     */
    public static String createXMLEventFromMap(Map params, Map techParams) throws GeneralWorkflowException {
        try {
            // Builds the message by path. For {TemplateName:"Loan", amount:5} it gives
            // StartWorkflow with TemplateName "Loan" and Variables/amount "5". The three special
            // keys are skipped as variables, and only TemplateName is written, as its own element.
            IDocument idoc = DocumentFactory.createDocument();
            idoc.addElement("", ROOTELEMENT_TAG);
            idoc.addElement("/" + ROOTELEMENT_TAG, TEMPLATENAME_TAG, (String) params.get(TEMPLATENAME_TAG));
            idoc.addElement("/" + ROOTELEMENT_TAG, VARIABLEROOT_TAG);

            Vector keys = new Vector(params.keySet());
            for (int i = 0, n = keys.size(); i < n; i++) {
                String name = (String) keys.get(i);
                if (name.equals(GENERATEDINSTANCEID_TAG) ||
                        name.equals(TEMPLATEID_TAG) ||
                        name.equals(TEMPLATENAME_TAG))
                    continue;
                // Null values are left out, so they give no element at all.
                if (params.get(name) == null)
                    continue;
                if (!(params.get(name) instanceof Node)) { // nem DOM Document vagy DOM Node
                    String text = params.get(name).toString();
                    idoc.addElement("/" + ROOTELEMENT_TAG + "/" + VARIABLEROOT_TAG, name, text);
                } else if (params.get(name) instanceof Document) { // DOM Document
                    Document doc = (Document) params.get(name);
                    idoc.addElement("/" + ROOTELEMENT_TAG + "/" + VARIABLEROOT_TAG, name);
                    idoc.addNode("/" + ROOTELEMENT_TAG + "/" + VARIABLEROOT_TAG + "/" + name, doc.getDocumentElement());
                } else if (params.get(name) instanceof Node) { // DOM Node
                    Node node = (Node) params.get(name);
                    idoc.addNode("/" + ROOTELEMENT_TAG + "/" + VARIABLEROOT_TAG, node);
                }
            }

            // TechnicalInfo is added as a sibling of Variables only when tech params are given. A
            // null tech value fails at toString and ends up as a GeneralWorkflowException.
            if (techParams != null) {
                idoc.addElement("/" + ROOTELEMENT_TAG, TECHVARIABLES_TAG);
                Vector techKeys = new Vector(techParams.keySet());
                for (int i = 0; i < techKeys.size(); i++) {
                    String paramName = (String) techKeys.get(i);
                    String paramValue = techParams.get(paramName).toString();
                    idoc.addElement("/" + ROOTELEMENT_TAG + "/" + TECHVARIABLES_TAG, paramName, paramValue);
                }
            }

            StringWriter sw = new StringWriter();
            // The XML is written with indent 1 and the ISO-8859-2 encoding name.
            idoc.toXML(sw, 1, "ISO-8859-2");

            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralWorkflowException(e);
        }
    }

    // Public conversion

    /**
     * A Map bemenő paraméterek helyesek, át nem kell nevezni!
     */
    public static Map XMLEventToMap(String xmlText)
            throws GeneralWorkflowException {
        try {
            return XMLEventToMap(XMLTools.XMLStringToDOM(xmlText, null));
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * Fel kell tölteni egy Map-al az adatokkal.
     * Spéci adat: TemplateName, GeneratedInstanceId.
     * A Map kulcsa a WL változó neve vagy a ROES keretrendszer neve lehet
     * (a nevezési konvenciónknak megfelelően).
     */
    public String startWorkflow(String templateId, String organization, Map mapParams, String generatedInstanceId) throws GeneralWorkflowException {
        // The id is put into the caller's map, but createXMLEventFromMap skips that key, so it
        // does not reach the XML.
        mapParams.put(GENERATEDINSTANCEID_TAG, generatedInstanceId);
        return startWorkflow(templateId, organization, mapParams);
    }

    /**
     * XML dom objektumból  keletkeztetett Map
     */
    protected static Map XMLEventToMap(Document domContent)
            throws GeneralWorkflowException {
        // GeneratedInstanceId and TemplateName are optional direct children of the root, and
        // Variables is required. Each variable element with a child element is stored as that
        // child Element, otherwise as its text, or "" when there is none. So a Document passed to
        // createXMLEventFromMap comes back as an Element, and a repeated tag keeps its last value.
        try {
            Map map = new Hashtable();
            Element root = domContent.getDocumentElement();
            if (!root.getTagName().equals(ROOTELEMENT_TAG))
                throw new XMLFormatException("BAD_ROOT_ELEMENT", root.getTagName());
            Element child = XMLTools.getChildOfElement(root, GENERATEDINSTANCEID_TAG);
            if (child != null) {
                String text = XMLTools.getElementText(child);
                if (text != null)
                    map.put(GENERATEDINSTANCEID_TAG, text);
            }
            child = XMLTools.getChildOfElement(root, TEMPLATENAME_TAG);
            if (child != null) {
                String text = XMLTools.getElementText(child);
                if (text != null)
                    map.put(TEMPLATENAME_TAG, text);
            }
            root = XMLTools.getChildOfElement(root, VARIABLEROOT_TAG);
            if (root == null)
                throw new XMLFormatException("MISSING_VARIABLE_PART", null);
            NodeList childs = root.getChildNodes();
            for (int i = 0, n = childs.getLength(); i < n; i++) {
                if (childs.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    child = (Element) childs.item(i);

                    // ha gyerekelem van benne, az elem kerül a Map-be, különben a szövege
                    Element childContent = XMLTools.getChildOfElement(child, null);
                    if (childContent != null) {
                        map.put(child.getTagName(), childContent);
                    } else {
                        String text = XMLTools.getElementText(child);
                        if (text != null)
                            map.put(child.getTagName(), text);
                        else
                            map.put(child.getTagName(), "");
                    }
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * This works like startWorkflowSync, except that the string overload it calls starts the
     * instance through startProcess on the load balancer.
     */
    public void startWorkflowProcessSync(String templateId, Map mapParams, Map techParams, WResponseOfEJB response, WAnswerFactory answerFactory) throws GeneralWorkflowException {
        try {
            mapParams.put(TEMPLATENAME_TAG, templateId);
            String xmlMessage = createXMLEventFromMap(mapParams, techParams);

            startWorkflowProcessSync(templateId, xmlMessage, response, answerFactory);
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    public void startWorkflowProcessSync(String templateId, String xmlParams,
                                         WResponseOfEJB response, WAnswerFactory answerFactory) throws GeneralWorkflowException {
        try {
            LoadBalancer loadBalancer = context.getLoadBalancer();
            WorkflowState state = loadBalancer.startProcess(templateId, xmlParams);
            doWorkflowXmlLog(true, xmlParams, templateId, state.getInstanceId());
            doWorkflowXmlLog(false, new String(state.getResult()), templateId, state.getInstanceId());

            response.acquireSync(context, state, answerFactory);
        } catch (Exception e) {
            throw new GeneralWorkflowException(e);
        }
    }

    /**
     * Writes one XML message to a file whose directory and name come from patterns in the
     * properties bundle. Logging happens only when the static flag is on and the bundle has toLog
     * set to true. Errors while writing are printed and never reach the caller.
     */
    public static void doWorkflowXmlLog(boolean isInput, String xmlParams, String templateName, String strInstanceId) {
        if (!XMLLOGPARAMS_ENABLED)
            return;

        ResourceBundle props;
        synchronized (toSync) {
            // The bundle is read inside the lock, so concurrent callers do not reload it at the
            // same time.
            if (XMLLOGPARAMS_PROPS != null && alwaysRefreshLoaderPathFiles) {
                XMLLOGPARAMS_PROPS = null;
            }

            if (XMLLOGPARAMS_PROPS == null) {
                loadLoaderPathClasses();
            }
            props = XMLLOGPARAMS_PROPS;
        }

        // The properties are taken inside the lock, so a concurrent reload does not change what
        // this call sees.
        boolean toLog = props != null;
        if (toLog) {
            // A missing toLog key reads as null, so nothing is logged.
            String propValue = props.containsKey("toLog") ? props.getString("toLog") : null;
            // The check ignores case, so "true" and "True" also switch logging on.
            toLog = propValue != null && propValue.toUpperCase().equals("TRUE");
        }

        if (toLog) {
            try {
                String keyPostfix = ".inputXml";
                if (!isInput) {
                    keyPostfix = ".outputXml";
                }

                // Input and output use separate keys through their ".inputXml" or ".outputXml"
                // suffix. A missing key makes getString throw, which the catch prints, and no file
                // is written.
                String destDir = props.getString("destRootDir" + keyPostfix);
                String dateFormat = props.getString("dateFormatInFileName");
                String fileNamePattern = props.getString("fileNamePattern" + keyPostfix);
                String pathPattern = props.getString("pathPattern" + keyPostfix);

                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                String formattedDate = formatter.format(new Date());

                // {0} is the template name and {1} is the formatted date; the instance id pieces
                // fill {2} onward. The array holds eight pieces at most, and more separators throw
                // inside the try.
                Object args[] = new Object[10];
                args[0] = templateName;
                args[1] = formattedDate;

                // a példányazonosító ';' és ':' szerint darabolt részei a 2. indextől
                StringBuffer buf = new StringBuffer(strInstanceId.length());
                // e.g. "a;b:c" gives {2}="a", {3}="b", {4}="c".
                int j = 2;
                for (int i = 0; i < strInstanceId.length(); i++) {
                    char c = strInstanceId.charAt(i);
                    if (c == ';' || c == ':') {
                        args[j] = buf.toString();
                        buf.setLength(0);
                        j++;
                    } else {
                        buf.append(c);
                    }
                }
                // This stores the text after the last separator, so an id with no ';' or ':' goes
                // whole into {2}. A null id throws before this, when the buffer is sized.
                args[j] = buf.toString();

                // With pathPattern "{0}/{2}", template "Loan" and id "a;b", the path is "Loan/a".
                String path = MessageFormat.format(pathPattern, args);
                String fileName = MessageFormat.format(fileNamePattern, args);

                File theDir = new File(destDir + File.separatorChar + path);
                // The directory tree is created first, because FileWriter does not create missing
                // parent directories.
                theDir.mkdirs();

                String theFileName = destDir + File.separatorChar + path + File.separatorChar + fileName;
                StringBuffer theFileNameBuf = new StringBuffer(theFileName.length());
                for (int i = 0; i < theFileName.length(); i++) {
                    char c = theFileName.charAt(i);
                    if (c == ';' || c == ':') {
                        c = '_';
                    }
                    theFileNameBuf.append(c);
                }

                System.out.println("Generating " + theFileName);

                // An existing file of the same name is overwritten, and the message is written
                // with a trailing line separator.
                PrintWriter writer = new PrintWriter(new FileWriter(theFileName));

                writer.println(xmlParams);
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
