/*
 * Compiles XPath strings with the Xalan XPath API and runs them against DOM documents, either to
 * evaluate expressions or to test whether a pattern matches the document element. Callers build
 * Hashtables whose keys are compiled XPath objects: executePatterns evaluates every key and
 * ignores the values, while matchPatterns returns the values whose key pattern matches. One parser
 * liaison and one XPath processor are created lazily on first use and shared by all calls through
 * the two static fields. Failures are swallowed and show up as null XPaths, missing results or no
 * match.
 */
package hu.zalrenex.otp.workflow.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xalan.xpath.XObject;
import org.apache.xalan.xpath.XPath;
import org.apache.xalan.xpath.XPathProcessor;
import org.apache.xalan.xpath.XPathProcessorImpl;
import org.apache.xalan.xpath.xml.XMLParserLiaison;
import org.apache.xalan.xpath.xml.XMLParserLiaisonDefault;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtil {

    /**
     * Set on the first call to getSupport and then reused by every evaluation and by the processor
     * that getProcessor builds.
     */
    private static XMLParserLiaison s_xpathSupport = null;
    private static XPathProcessor s_xpathParser = null;

    /**
     * @param  xpath the xpath expression
     * @return the match pattern, or null if the expression cannot be compiled
     */
    public static XPath getMatchPatternXPath(String xpath) {
        try {
            XPath xp = new XPath();
            getProcessor().initMatchPattern(xp, xpath, null);
            return xp;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * @param  xpath the xpath expression
     * @return the executable xpath, or null if the expression cannot be compiled
     */
    public static XPath getExecutableXPath(String xpath) {
        try {
            XPath xp = new XPath();
            getProcessor().initXPath(xp, xpath, null);
            return xp;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Adds one inner Vector per key, in the Hashtable's enumeration order, which need not match
     * insertion order. A key that is not an XPath throws ClassCastException inside the try and is
     * skipped, adding no entry.
     */
    public static Vector executePatterns(Document xml, Hashtable patterns) {
        Vector result = new Vector();
        if (xml != null) {
            Enumeration keys = patterns.keys();
            while (keys.hasMoreElements()) {
                try {
                    XPath xpath = (XPath) keys.nextElement();
                    Vector res = executePattern(xpath, xml.getDocumentElement());
                    result.add(res);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Node sets become their node names, not their text, and strings are added as they are. A
     * number such as 3 becomes "3.0" through Double.toString, and any other result type uses its
     * toString. On an exception the trace is printed and the Vector keeps whatever was added
     * before it.
     */
    private static Vector executePattern(XPath xpath, Node node) {
        Vector result = new Vector();
        try {
            XObject xpresult = xpath.execute(getSupport(), node, null);
            if (xpresult.getType() == XObject.CLASS_NODESET) {
                NodeList xpresultlist = (xpath.execute(getSupport(), node, null)).nodeset();
                for (int i = 0; i < xpresultlist.getLength(); i++) {
                    result.add(xpresultlist.item(i).getNodeName());
                }
            } else if (xpresult.getType() == XObject.CLASS_STRING) {
                result.add(xpresult.str());
            } else if (xpresult.getType() == XObject.CLASS_NUMBER) {
                result.add((new Double(xpresult.num())).toString());
            } else {
                result.add(xpresult.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // collects the values of all patterns matching the document element
    public static Vector matchPatterns(Document xml, Hashtable patterns) {
        Vector result = new Vector();

        if (xml != null) {
            Enumeration keys = patterns.keys();

            while (keys.hasMoreElements()) {
                try {
                    Object key = keys.nextElement();
                    Object val = patterns.get(key);
                    XPath xpath = (XPath) key;
                    // Only the document element is tested, so a pattern such as "item" matches
                    // only when the root itself is an item element.
                    if (matchPattern(xpath, xml.getDocumentElement())) {
                        result.add(val);
                    }
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    // match the document element with the pattern
    private static boolean matchPattern(XPath xpath, Node node) {
        return (getMatchScore(xpath, node) != XPath.MATCH_SCORE_NONE);
    }

    /**
     * Any exception yields MATCH_SCORE_NONE, so a failure during evaluation counts as no match.
     */
    private static double getMatchScore(XPath xpath, Node node) {
        double result = XPath.MATCH_SCORE_NONE;
        try {
            result = xpath.getMatchScore(getSupport(), node);
        } catch (Exception ex) {
        }
        return result;
    }

    private static XMLParserLiaison getSupport() {
        if (s_xpathSupport == null) {     // cache one instance per system
            s_xpathSupport = new XMLParserLiaisonDefault();    // set instance
        }
        return s_xpathSupport;
    }

    private static XPathProcessor getProcessor() {
        if (s_xpathParser == null) {
            s_xpathParser = new XPathProcessorImpl(getSupport());
        }
        return s_xpathParser;
    }
}
