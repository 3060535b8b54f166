/*
 * STAND-IN for BEA's com.bea.document XML document API (not served by any registry): only the
 * members the workflow library calls, over a plain DOM document.
 */
package com.bea.document;

import java.io.Writer;

import org.w3c.dom.Node;

public interface IDocument {

    /** Adds an empty element under the element that the slash path names; an empty path adds the root. */
    void addElement(String path, String name) throws Exception;

    /** Adds an element holding the text under the element that the slash path names. */
    void addElement(String path, String name, String text) throws Exception;

    /** Adds a copy of a node, possibly from another document, under the element that the path names. */
    void addNode(String path, Node node) throws Exception;

    /** Writes the document, indented by the given amount, with the encoding in its declaration. */
    void toXML(Writer writer, int indent, String encoding) throws Exception;
}
