/*
 * STAND-IN for BEA's com.bea.document XML document API (not served by any registry): only the
 * members the workflow library calls, over a plain DOM document built with the JDK's JAXP.
 */
package com.bea.document;

import java.io.Writer;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentFactory {

    public static IDocument createDocument() throws Exception {
        return new DOMDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
    }

    static class DOMDocument implements IDocument {
        private final Document doc;

        DOMDocument(Document doc) {
            this.doc = doc;
        }

        /** The parent that the slash path names: the document itself for an empty path. */
        private Node parent(String path) throws Exception {
            Node node = doc;
            for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens();) {
                String step = st.nextToken();
                Node child = node.getFirstChild();
                while (child != null && !(child.getNodeType() == Node.ELEMENT_NODE && step.equals(child.getNodeName())))
                    child = child.getNextSibling();
                if (child == null)
                    throw new Exception("No element at path: " + path);
                node = child;
            }
            return node;
        }

        public void addElement(String path, String name) throws Exception {
            parent(path).appendChild(doc.createElement(name));
        }

        public void addElement(String path, String name, String text) throws Exception {
            Element e = doc.createElement(name);
            if (text != null)
                e.appendChild(doc.createTextNode(text));
            parent(path).appendChild(e);
        }

        public void addNode(String path, Node node) throws Exception {
            parent(path).appendChild(doc.importNode(node, true));
        }

        public void toXML(Writer writer, int indent, String encoding) throws Exception {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, encoding);
            t.setOutputProperty(OutputKeys.INDENT, indent > 0 ? "yes" : "no");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
            t.transform(new DOMSource(doc), new StreamResult(writer));
        }
    }
}
