package hu.zalrenex.otp.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.zalrenex.otp.workflow.wlpi.WResponseByDOM;
import hu.zalrenex.otp.workflow.wlpi.WSyncResponse;
import hu.zalrenex.otp.workflow.wlpi.WVariable;
import hu.zalrenex.otp.workflow.xml.TemplateDefVariableParser;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Answers from a DOM in hand, reply parsing and XML path look-ups.
 */
public class WResponseTest {

    private static WResponseByDOM answer(String messages) throws Exception {
        Document doc = XMLTools.XMLStringToDOM("<answer>" + messages + "<infolist><info>I1</info></infolist></answer>", null);
        WResponseByDOM response = new WResponseByDOM(doc, "T");
        assertTrue(response.acquire(null, WorkflowTest.FACTORY));
        return response;
    }

    @Test
    public void answerFlagsErrorsAndInfos() throws Exception {
        WResponseByDOM response = answer("<messagelist><message>PARKOLAS</message><message>FIGYELMEZTETES</message></messagelist>");
        assertEquals(Arrays.asList(new String[] {"FIGYELMEZTETES"}), response.getErrors());
        assertEquals(Arrays.asList(new String[] {"I1"}), response.getInfos());
        assertTrue(response.isSuccessful());
        assertTrue(response.isParking());
        assertFalse(response.isSmsConfirm());
        assertFalse(response.hasErrors());

        response = answer("<messagelist><message>HIBAS_SZAMLASZAM</message></messagelist>");
        assertFalse(response.isSuccessful());
        assertTrue(response.hasErrors());
        assertEquals(Arrays.asList(new String[] {"HIBAS_SZAMLASZAM"}), response.getErrors());

        assertTrue(answer("<messagelist><message>JOVAHAGYASSZUKSEGES</message></messagelist>").isSmsConfirm());
        assertTrue(answer("<messagelist><message>ALAIRASSZUKSEGES</message></messagelist>").isSignatureNeeded());

        response = answer("");
        assertFalse(response.isValidResponse());
        assertFalse(response.isSuccessful());
        assertFalse(response.hasErrors());
    }

    @Test
    public void syncResponseAndTemplateVariables() {
        WSyncResponse response = new WSyncResponse("<wlpiresponse><instanceid>42</instanceid>"
                + "<templatedefinitionid>T1</templatedefinitionid><status>ok</status></wlpiresponse>");
        assertTrue(response.isValidResponse());
        assertEquals("42", response.getInstanceId());
        assertEquals("T1", response.getTemplateDefinitionId());
        assertFalse(new WSyncResponse("<other><instanceid>42</instanceid></other>").isValidResponse());
        assertFalse(new WSyncResponse("<wlpiresponse><a><instanceid>42</instanceid></a></wlpiresponse>").isValidResponse());

        Vector variables = new TemplateDefVariableParser("<templatedefinition><variables>"
                + "<variable><name>Osszeg</name><type>java.lang.String</type><inmandatory>true</inmandatory>"
                + "<in>true</in><out>false</out></variable><variable><name>Eredmeny</name><out>true</out></variable>"
                + "</variables><variable><name>Kulso</name></variable></templatedefinition>").getVariables();
        assertEquals(2, variables.size());
        WVariable osszeg = (WVariable) variables.get(0);
        assertEquals("Osszeg", osszeg.getName());
        assertEquals("java.lang.String", osszeg.getType());
        assertTrue(osszeg.isMandatory() && osszeg.isInputParam() && !osszeg.isOutputParam());
        assertTrue(((WVariable) variables.get(1)).isOutputParam());
    }

    @Test
    public void xmlPathLookups() throws Exception {
        Document doc = XMLTools.XMLStringToDOM("<a><b><c>szoveg</c><d/></b></a>", null);
        assertEquals("szoveg", XMLTools.getTagByPath(doc, "/a/b/c"));
        assertEquals("szoveg", XMLTools.getTagByPath(doc, "a/b/c"));
        assertEquals("", XMLTools.getTagByPath(doc, "/a/b/d"));
        assertNull(XMLTools.getTagByPath(doc, "/a/x/c"));
        assertNull(XMLTools.getTagByPath(doc, "/x/b"));
        assertEquals("c", XMLTools.getElementByPath(doc.getDocumentElement(), "b/c").getTagName());
        assertEquals("c", XMLTools.getElementByPath((org.w3c.dom.Node) doc.getDocumentElement(), "/a/b/c").getTagName());
        Document back = XMLTools.byteArrayToDOM(XMLTools.DOMToByteArray(doc, "ISO-8859-2"));
        assertEquals("szoveg", XMLTools.getTagByPath(back, "/a/b/c"));
        doc = XMLTools.XMLStringToDOM("<a><b><c>x</c></b><d><![CDATA[Győr]]></d></a>", null);
        assertEquals("Győr", XMLTools.getRecursiveCDATA(doc, "d"));
        assertTrue(XMLTools.DOMToXMLString(doc, "ISO-8859-2").contains("Győr"));
    }
}
