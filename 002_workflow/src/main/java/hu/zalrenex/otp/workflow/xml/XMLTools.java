/*
 * Static helpers for the DOM side of the XML handling: parsing strings or bytes into Xerces DOM
 * documents, serializing documents or elements back into indented text or bytes, walking
 * slash-separated element paths, and reading or writing element text. Parsing and serializing pair
 * up in formatXML, which round-trips a string to pretty-print it. Every path lookup resolves each
 * step through getChildOfElement, so at each level only the first element child with the matching
 * name is followed. Nothing holds state between calls, and each call builds its own parser or
 * serializer.
 */
package hu.zalrenex.otp.workflow.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLTools {


    /**
     * Throws on malformed input instead of returning null; a null encoding leaves the
     * InputSource's encoding unset.
     */
    public static final Document XMLStringToDOM(String strValue, String encoding) throws Exception {

        DOMParser parser = new DOMParser();
        // external entities are not resolved
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        InputSource inp = new InputSource(new StringReader(strValue));
        if (encoding != null) {
            inp.setEncoding(encoding);
        }

        parser.parse(inp);
        return parser.getDocument();
    }

    public static final Document byteArrayToDOM(byte[] arrayValue) throws Exception {

        DOMParser parser = new DOMParser();
        // external entities are not resolved
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);


        // With a byte stream the parser works out the encoding itself, from the bytes or the XML
        // declaration.
        InputSource inp = new InputSource(new ByteArrayInputStream(arrayValue));

        parser.parse(inp);
        return parser.getDocument();
    }

    /**
     * Unlike DOMToXMLString, this wraps lines at 80 columns, does not preserve insignificant
     * whitespace, and serializes the Document itself rather than only its root element.
     */
    public static final byte[] DOMToByteArray(Document domContent, String encoding) throws Exception {
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream();

        OutputFormat format = new OutputFormat();
        format.setLineSeparator("\n");
        format.setIndenting(true);
        format.setIndent(2);
        format.setLineWidth(80);
        format.setPreserveSpace(false);
        if (encoding != null) {
            format.setEncoding(encoding);
        }

        XMLSerializer serializer = new XMLSerializer(outStrm, format);
        serializer.serialize(domContent);

        return outStrm.toByteArray();
    }

    public static final String DOMToXMLString(Document domContent, String encoding) throws Exception {
        return DOMToXMLString(domContent, encoding, true);
    }

    /**
     * Serializes only the root element, so content outside it, such as a comment before the root,
     * is not in the output.
     */
    public static final String DOMToXMLString(Document domContent, String encoding, boolean xmlDeclaration) throws Exception {
        return DOMToXMLString(domContent.getDocumentElement(), encoding, xmlDeclaration);
    }

    public static final String DOMToXMLString(Element domContent, String encoding) throws Exception {
        return DOMToXMLString(domContent, encoding, true);
    }

    /**
     * The serializer writes bytes in the chosen encoding, and the return line decodes them with
     * the same one so the characters come back unchanged.
     */
    public static final String DOMToXMLString(Element domContent, String encoding, boolean xmlDeclaration) throws Exception {
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream();

        OutputFormat format = new OutputFormat();
        format.setLineSeparator("\n");
        format.setIndenting(true);
        format.setIndent(2);
        format.setOmitXMLDeclaration(!xmlDeclaration);
        if (encoding != null) {
            format.setEncoding(encoding);
        }

        XMLSerializer serializer = new XMLSerializer(outStrm, format);
        serializer.serialize(domContent);

        // Decodes with the serializer's encoding, UTF-8 when none is given.
        return outStrm.toString(encoding != null ? encoding : "UTF-8");
    }

    /**
     * Never throws: on any parse or serialize failure it prints the stack trace and returns the
     * exception message wrapped in asterisks, which is a plain String like a successful result.
     */
    public static final String formatXML(String strValue) {
        String result;
        try {
            Document domContent = XMLTools.XMLStringToDOM(strValue, null);
            result = XMLTools.DOMToXMLString(domContent, null);
        } catch (Exception e) {
            e.printStackTrace();
            result = "***  " + e.getMessage() + " ***";
        }
        return result;
    }

    /**
     * @param doc
     * @param path
     * @return null return means that there is no such parameter and "" return means that it is empty.
     */
    public static String getTagByPath(Document doc, String path) {
        Element elmt = getElementByPath(doc, path);
        if (elmt == null) {
            return null;
        }

        // Returns the joined text children; an element whose children give no text yields "".
        String text = getElementLongText(elmt);
        if (text != null) {
            return text;
        }

        return "";
    }

    /**
     * The first segment must name the document element itself, and later segments walk down child
     * by child. Trace "/a/b/c": the leading slash moves startIndex to 1, "a" is checked against
     * the root tag, then "b" and "c" are each looked up under the previous match, and c is
     * returned. A single segment such as "a" returns the root, and a trailing slash as in "/a/"
     * also stops at the root.
     */
    public static Element getElementByPath(Document doc, String path) {
        int startIndex = 0, endIndex = 0;
        Element domElement = doc.getDocumentElement();

        endIndex = path.indexOf('/', startIndex);
        if (endIndex == 0) {
            startIndex = 1;
            endIndex = path.indexOf('/', startIndex);
        }

        String pathElement = (endIndex == -1) ? path.substring(startIndex) : path.substring(startIndex, endIndex);
        // A wrong root name ends the lookup at once with null; nothing below the root is searched.
        if (!pathElement.equals(domElement.getTagName())) {
            return null;
        }
        startIndex = endIndex + 1;
        while (endIndex != -1 && startIndex < path.length()) {
            endIndex = path.indexOf('/', startIndex);

            pathElement = (endIndex == -1) ? path.substring(startIndex) : path.substring(startIndex, endIndex);
            startIndex = endIndex + 1;
            if (endIndex == startIndex) {
            continue;
            }
            Element child = XMLTools.getChildOfElement(domElement, pathElement);
            if (child == null) {
            return null;
            }

            domElement = child;
        }
        return domElement;
    }

    /**
     * Here every segment, the first included, names a child of the given element. Trace "b/c": "b"
     * is looked up under element, then "c" under b, and c is returned, or null as soon as a step
     * finds no child.
     */
    public static Element getElementByPath(Element element, String path) {
        int startIndex = 0, endIndex = 0;
        Element domElement = element;

        endIndex = path.indexOf('/', startIndex);
        if (endIndex == 0) {
            startIndex = 1;
            endIndex = path.indexOf('/', startIndex);
        } else if (endIndex == -1) { // leget szöveget kell pathnak adni
            // Forcing endIndex to 0 lets the loop run once for a single-segment path such as "b";
            // with -1 that segment would never be looked up.
            endIndex = 0;
        }

        while (endIndex != -1) {
            endIndex = path.indexOf('/', startIndex);

            String pathElement = (endIndex == -1) ? path.substring(startIndex) : path.substring(startIndex, endIndex);
            Element child = XMLTools.getChildOfElement(domElement, pathElement);

            if (child == null) {
                return null;
            }

            domElement = child;
            startIndex = endIndex + 1;
        }
        return domElement;
    }

    /**
     * Works like the Element version, but the first segment may also name the start node itself.
     * For a node a with child b, both "b" and "a/b" return b, because in "a/b" the segment "a"
     * finds no child and, at level 0, falls back to the node. When that fallback is the final
     * step, the start node itself is cast to Element.
     */
    public static Element getElementByPath(Node element, String path) {
        int startIndex = 0, endIndex = 0;
        int level = 0;
        Node domElement = element;

        endIndex = path.indexOf('/', startIndex);
        if (endIndex == 0) {
            startIndex = 1;
            // Setting endIndex to 1 only makes the loop condition true; the loop recomputes it
            // starting from index 1.
            endIndex = 1;
        } else if (endIndex == -1) { // leget SZÖVEGET kell pathnak adni
            endIndex = 0;
        }

        while (endIndex != -1) {
            endIndex = path.indexOf('/', startIndex);
            String pathElement = (endIndex == -1) ?
                    path.substring(startIndex) : path.substring(startIndex, endIndex);
            Node child = XMLTools.getChildOfElement(domElement, pathElement);
            if (child == null) {
                if (level != 0 || !domElement.getNodeName().equals(pathElement)) {
                    return null;
                } else {
                    child = domElement;
                }
            }

            domElement = child;
            startIndex = endIndex + 1;
            level++;
        }
        return (Element) domElement;
    }

    /**
     * Returns the first element child whose name equals childTag, or the first element child of
     * any name when childTag is null. A second match only ends the scan early and never replaces
     * the first. Text, comment and other non-element children are skipped, and null comes back
     * when nothing matches.
     */
    public static Element getChildOfElement(Node elmt, String childTag) {
        NodeList nodes = elmt.getChildNodes();
        Node found = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (childTag == null || childTag.equals(child.getNodeName())) {
                    if (found != null) {
                        return (Element) found;
                    } else {
                        found = child;
                    }
                }
            }
        }
        return (Element) found;
    }

    /**
     * Collects element children in document order, leaving out text and comments; an element
     * without child elements yields an empty list.
     */
    public static List getChildElements(Element elmt) {
        Vector result = new Vector();
        NodeList nodes = elmt.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                result.add(child);
            }
        }
        return result;
    }

    public static List getChildElements(Element elmt, String childTag) {
        Vector result = new Vector();
        NodeList nodes = elmt.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (childTag == null || childTag.equals(child.getNodeName())) {
                    result.add(child);
                }
            }
        }
        return result;
    }


    /**
     * Returns only the first text or CDATA child's value, so for p holding "a", an element b, then
     * "c" the result is "a"; returns null when there is no such child.
     */
    public static String getElementText(Element elmt) {
        Node child = elmt.getFirstChild();
        while (child != null && !isNodeTextOrCdata(child)) {
            child = child.getNextSibling();
        }
        if (child == null) {
            return null;
        }
        return child.getNodeValue();
    }

    /**
     * Text and CDATA values are joined, and a newline follows every child that has a next sibling,
     * element children included: p holding "x", an element b, then "y" gives "x\n\ny". Null comes
     * back only when nothing was appended, so an empty element or one with a single element child
     * gives null, while two element children give "\n".
     */
    public static String getElementLongText(Element elmt) {
        StringBuffer result = new StringBuffer("");

        Node child = elmt.getFirstChild();
        while (child != null) {
            if (isNodeTextOrCdata(child)) {
                result.append(child.getNodeValue());
            }
            child = child.getNextSibling();
            if (child != null) {
                result.append("\n");
            }

        }
        if (result.length() == 0) {
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * Replaces the value of the first plain text child and leaves other text nodes in place. CDATA
     * children are not matched, so an element holding only CDATA gets a new text node appended
     * after it.
     */
    public static void setElementText(Element elmt, String text) {
        Node child = elmt.getFirstChild();
        while (child != null && child.getNodeType() != Node.TEXT_NODE) {
            child = child.getNextSibling();
        }
        if (child == null) {
            elmt.appendChild(elmt.getOwnerDocument().createTextNode(text));
        } else {
            child.setNodeValue(text);
        }
    }

    /**
     * Walks the tree in document order from node: first child, else next sibling, else up to the
     * nearest ancestor that has a next sibling. It returns the first CDATA section whose parent is
     * named name. The walk is not confined to node's subtree and goes on through everything after
     * it in the document; null means it ran off the end.
     */
    public static String getRecursiveCDATA(Node node, String name) {
        if (node == null) {
            return null;
        }

        if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
            if (node.getParentNode().getNodeName().equals(name)) {
                return node.getNodeValue();
            }
        }

        if (node.getFirstChild() != null) {
            node = node.getFirstChild();
        } else if (node.getNextSibling() != null) {
            node = node.getNextSibling();
        } else {
            // Climbs to the nearest ancestor that has a next sibling; recursion depth grows with
            // each visited node.
            while (node.getNextSibling() == null && node.getParentNode() != null) {
                node = node.getParentNode();
            }
            // When the climb reaches the top without finding a next sibling, node becomes null and
            // the following call returns null.
            node = node.getNextSibling();
        }
        return getRecursiveCDATA(node, name);
    }

    private static boolean isNodeTextOrCdata(Node node) {
        return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
    }


}
