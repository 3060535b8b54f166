package hu.zalrenex.otp.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.wlpi.WAnswer;
import hu.zalrenex.otp.workflow.wlpi.WAnswerFactory;
import hu.zalrenex.otp.workflow.wlpi.WContext;
import hu.zalrenex.otp.workflow.wlpi.WMapping;
import hu.zalrenex.otp.workflow.wlpi.WResponseOfEJB;
import hu.zalrenex.otp.workflow.wlpi.WStarter;
import hu.zalrenex.otp.workflow.wlpi.starters.WStarterOfWrappedXMLEvent;
import hu.zalrenex.otp.workflow.wlpi.starters.WStarterOfXMLEvent;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.QueueConnectionFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Workflow starts and their answers through the library's classes, against the WebLogic/WLPI
 * stand-in that the LoadBalancer's settings point at.
 */
public class WorkflowTest {

    /** The answer's document, kept by the answer that the factory hands out. */
    static class DocumentAnswer extends WAnswer {
        Document document;
        String type;

        public void load(Document answer) {
            document = answer;
        }
    }

    static final WAnswerFactory FACTORY = new WAnswerFactory() {
        public WAnswer getAnswerInstance(String answerType) {
            DocumentAnswer answer = new DocumentAnswer();
            answer.type = answerType;
            return answer;
        }
    };

    private static WContext context;

    @BeforeClass
    public static void setup() throws Exception {
        context = new WContext("wlpiconnect", false);
    }

    private static Hashtable params() {
        Hashtable params = new Hashtable();
        params.put("Osszeg", "1000");
        return params;
    }

    private static String answerText(WResponseOfEJB response, String path) {
        return XMLTools.getTagByPath(((DocumentAnswer) response.getAnswer()).document, path);
    }

    @Test
    public void contextSettingsAndJms() throws Exception {
        assertEquals("t3://localhost:7001", context.getWLPIURL());
        assertEquals("wlpiuser", context.getWLPIUserName());
        assertEquals("ZALRENEX", context.getWLPIOrganization());
        QueueConnectionFactory factory = context.getQueueConnectionFactory();
        assertNotNull(factory);
        assertSame(factory, context.getQueueConnectionFactory());
        assertEquals("hu.iqsys.EventQueue", context.getQueue().getQueueName());
    }

    @Test
    public void startAndPollToSuccess() throws Exception {
        String instanceId = WStarter.getImplementation(context).startWorkflow("SZAMLANYITAS", params(), null);
        WResponseOfEJB response = new WResponseOfEJB(instanceId);
        assertFalse(response.acquire(context, FACTORY));
        assertFalse(response.isFinished());
        assertNull(response.getErrors());
        assertTrue(response.acquire(context, FACTORY));
        assertTrue(response.isFinished());
        assertEquals(instanceId, response.getInstanceId());
        assertTrue(response.isSuccessful());
        assertFalse(response.hasErrors());
        assertFalse(response.isParking());
        assertEquals("SZAMLANYITAS", ((DocumentAnswer) response.getAnswer()).type);
        assertEquals("1000", answerText(response, "/answer/Osszeg"));
    }

    @Test
    public void unknownInstanceTimesOut() throws Exception {
        try {
            new WResponseOfEJB("404").acquire(context, FACTORY);
            assertTrue(false);
        } catch (GeneralWorkflowException e) {
            assertEquals("WORKFLOW_ANSWER_POLLING_TIMEOUT", e.getErrorCode());
        }
    }

    @Test
    public void startPerOrganization() throws Exception {
        WStarterOfXMLEvent starter = (WStarterOfXMLEvent) WStarter.getImplementation(context);
        Hashtable params = params();
        String instanceId = starter.startWorkflow("SZAMLANYITAS", "ZALRENEX", params, "G-1");
        assertEquals("G-1", params.get("GeneratedInstanceId"));
        WResponseOfEJB response = new WResponseOfEJB(instanceId);
        response.acquire(context, FACTORY);
        assertTrue(response.acquire(context, FACTORY));
        assertEquals("1000", answerText(response, "/answer/Osszeg"));
    }

    @Test
    public void synchronousStarts() throws Exception {
        WStarterOfXMLEvent starter = (WStarterOfXMLEvent) WStarter.getImplementation(context);
        WResponseOfEJB response = new WResponseOfEJB(null);
        starter.startWorkflowSync("EGYENLEG", params(), null, response, FACTORY);
        assertTrue(response.isFinished());
        assertTrue(response.isSuccessful());
        assertNotNull(response.getClientTransactionId());
        assertEquals("1000", answerText(response, "/answer/Osszeg"));

        response = new WResponseOfEJB(null);
        starter.startWorkflowProcessSync("EGYENLEG", params(), null, response, FACTORY);
        assertTrue(response.isSuccessful());
        assertEquals("EGYENLEG", response.getTemplateName());
    }

    @Test
    public void wrappedStartUsesMappedNames() throws Exception {
        Hashtable params = new Hashtable();
        params.put("ugyfelNev", "Kiss Anna");
        params.put("megjegyzes", "-");
        String instanceId = new WStarterOfWrappedXMLEvent(context).startWorkflow("hiteligenyles", params);
        assertEquals("LOAN_REQUEST", params.get("TemplateName"));
        WResponseOfEJB response = new WResponseOfEJB(instanceId);
        response.acquire(context, FACTORY);
        assertTrue(response.acquire(context, FACTORY));
        assertEquals("Kiss Anna", answerText(response, "/answer/CUSTOMER_NAME"));
        assertEquals("-", answerText(response, "/answer/MEGJEGYZES"));

        // without a mapping file the names are only upper-cased
        Map workflows = WMapping.workflowMapping, parameters = WMapping.parameterMapping;
        WMapping.workflowMapping = null;
        WMapping.parameterMapping = null;
        try {
            instanceId = new WStarterOfWrappedXMLEvent(context).startWorkflow("hiteligenyles", params);
            assertEquals("HITELIGENYLES", params.get("TemplateName"));
            response = new WResponseOfEJB(instanceId);
            response.acquire(context, FACTORY);
            assertTrue(response.acquire(context, FACTORY));
            assertEquals("Kiss Anna", answerText(response, "/answer/UGYFELNEV"));
        } finally {
            WMapping.workflowMapping = workflows;
            WMapping.parameterMapping = parameters;
        }
    }

    /** The event log's file of the instance under xmllog/<input|output>/NAPLOZOTT. */
    private static File logFile(String kind, String instanceId) {
        File[] files = new File("xmllog/" + kind + "/NAPLOZOTT").listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().startsWith(instanceId + "_"))
                return files[i];
        throw new AssertionError("no " + kind + " log of " + instanceId);
    }

    @Test
    public void xmlEventLogWritesFiles() throws Exception {
        WStarterOfXMLEvent.XMLLOGPARAMS_ENABLED = true;
        try {
            WResponseOfEJB response = new WResponseOfEJB(null);
            ((WStarterOfXMLEvent) WStarter.getImplementation(context)).startWorkflowSync("NAPLOZOTT", params(), null,
                    response, FACTORY);
            String xml = new String(Files.readAllBytes(logFile("input", response.getInstanceId()).toPath()));
            assertEquals("1000", WStarterOfXMLEvent.XMLEventToMap(xml).get("Osszeg"));
            String answer = new String(Files.readAllBytes(logFile("output", response.getInstanceId()).toPath()));
            assertTrue(answer, answer.contains("<Osszeg>1000</Osszeg>"));
        } finally {
            WStarterOfXMLEvent.XMLLOGPARAMS_ENABLED = false;
        }
    }
}
