/*
 * STAND-IN for the Xalan 1 XPath API (org.apache.xalan.xpath, no longer served: xalan 2.x dropped
 * it): only the members the workflow library calls, handing on to the XPath of xalan:xalan 2.7.3
 * (org.apache.xpath).
 */
package org.apache.xalan.xpath;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NodeList;

/** The result of an executed XPath. */
public class XObject {

    public static final int CLASS_NUMBER = org.apache.xpath.objects.XObject.CLASS_NUMBER;
    public static final int CLASS_STRING = org.apache.xpath.objects.XObject.CLASS_STRING;
    public static final int CLASS_NODESET = org.apache.xpath.objects.XObject.CLASS_NODESET;

    private final org.apache.xpath.objects.XObject result;

    XObject(org.apache.xpath.objects.XObject result) {
        this.result = result;
    }

    public int getType() {
        return result.getType();
    }

    public NodeList nodeset() throws TransformerException {
        return result.nodelist();
    }

    public String str() {
        return result.str();
    }

    public double num() throws TransformerException {
        return result.num();
    }

    public String toString() {
        return result.toString();
    }
}
