/*
 * STAND-IN for the Xalan 1 XPath API (org.apache.xalan.xpath, no longer served: xalan 2.x dropped
 * it): only the members the workflow library calls, handing on to the XPath of xalan:xalan 2.7.3
 * (org.apache.xpath).
 */
package org.apache.xalan.xpath;

import javax.xml.transform.TransformerException;

import org.apache.xalan.xpath.xml.XMLParserLiaison;
import org.apache.xml.utils.PrefixResolver;

public class XPathProcessorImpl implements XPathProcessor {

    public XPathProcessorImpl(XMLParserLiaison support) {
    }

    public void initXPath(XPath pathObj, String expression, PrefixResolver prefixResolver) throws TransformerException {
        pathObj.compiled = new org.apache.xpath.XPath(expression, null, prefixResolver, org.apache.xpath.XPath.SELECT);
    }

    public void initMatchPattern(XPath pathObj, String expression, PrefixResolver prefixResolver)
            throws TransformerException {
        pathObj.compiled = new org.apache.xpath.XPath(expression, null, prefixResolver, org.apache.xpath.XPath.MATCH);
    }
}
