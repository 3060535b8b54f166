package hu.zalrenex.otp.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.zalrenex.otp.workflow.wlpi.starters.WStarterOfXMLEvent;
import hu.zalrenex.otp.workflow.xml.XMLTools;
import hu.zalrenex.otp.workflow.xml.XPathUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML events built from maps and read back, and XPath patterns, through the library's classes.
 */
public class XMLEventTest {

    @Test
    public void xmlEventFromMapAndBack() throws Exception {
        Map params = new HashMap();
        params.put("TemplateName", "SZAMLANYITAS");
        params.put("GeneratedInstanceId", "G1");
        params.put("Nev", "Kovács Éva");
        params.put("Cim", XMLTools.XMLStringToDOM("<Cim><Varos>Győr</Varos></Cim>", null));
        params.put("TelefonKulcs", XMLTools.XMLStringToDOM("<Telefon>123</Telefon>", null).getDocumentElement());
        params.put("Ures", null);
        Map tech = new HashMap();
        tech.put("Forras", "teszt");
        String xml = WStarterOfXMLEvent.createXMLEventFromMap(params, tech);
        assertTrue(xml, xml.contains("encoding=\"ISO-8859-2\""));
        assertEquals("teszt", XMLTools.getTagByPath(XMLTools.XMLStringToDOM(xml, null), "/StartWorkflow/TechnicalInfo/Forras"));

        Map back = WStarterOfXMLEvent.XMLEventToMap(xml);
        assertEquals("SZAMLANYITAS", back.get("TemplateName"));
        assertEquals("Kovács Éva", back.get("Nev"));
        assertEquals("Győr", XMLTools.getElementText(XMLTools.getChildOfElement((Element) back.get("Cim"), "Varos")));
        assertEquals("123", back.get("Telefon"));
        assertFalse(back.containsKey("Ures"));
        assertFalse(back.containsKey("GeneratedInstanceId"));
        assertEquals(4, back.size());
    }

    @Test
    public void xmlEventErrors() throws Exception {
        try {
            WStarterOfXMLEvent.XMLEventToMap("<Other><Variables/></Other>");
            assertTrue(false);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("BAD_ROOT_ELEMENT"));
        }
        try {
            WStarterOfXMLEvent.XMLEventToMap("<StartWorkflow><TemplateName>T</TemplateName></StartWorkflow>");
            assertTrue(false);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MISSING_VARIABLE_PART"));
        }
    }

    private static Vector execute(Document doc, String xpath) {
        Hashtable patterns = new Hashtable();
        patterns.put(XPathUtil.getExecutableXPath(xpath), xpath);
        return (Vector) XPathUtil.executePatterns(doc, patterns).get(0);
    }

    @Test
    public void xpathPatterns() throws Exception {
        Document doc = XMLTools.XMLStringToDOM("<answer><messagelist><message>SIKER</message><message>PARKOLAS</message>"
                + "</messagelist></answer>", null);
        assertEquals(Arrays.asList(new String[] {"message", "message"}), execute(doc, "/answer/messagelist/message"));
        assertEquals(Arrays.asList(new String[] {"SIKER"}), execute(doc, "string(/answer/messagelist/message)"));
        assertEquals(Arrays.asList(new String[] {"2.0"}), execute(doc, "count(//message)"));
        assertEquals(Arrays.asList(new String[] {"true"}), execute(doc, "count(//message) = 2"));

        Hashtable patterns = new Hashtable();
        patterns.put(XPathUtil.getMatchPatternXPath("answer"), "A");
        patterns.put(XPathUtil.getMatchPatternXPath("messagelist"), "M");
        patterns.put(XPathUtil.getMatchPatternXPath("/"), "R");
        assertEquals(Arrays.asList(new String[] {"A"}), XPathUtil.matchPatterns(doc, patterns));

        assertNull(XPathUtil.getExecutableXPath("/answer["));
        assertNull(XPathUtil.getMatchPatternXPath("count(//message)"));
    }
}
