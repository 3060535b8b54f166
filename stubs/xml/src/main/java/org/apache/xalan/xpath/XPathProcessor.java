/*
 * STAND-IN for the Xalan 1 XPath API (org.apache.xalan.xpath, no longer served: xalan 2.x dropped
 * it): only the members the workflow library calls, handing on to the XPath of xalan:xalan 2.7.3
 * (org.apache.xpath).
 */
package org.apache.xalan.xpath;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;

/** Compiles expressions into XPath objects. */
public interface XPathProcessor {

    void initXPath(XPath pathObj, String expression, PrefixResolver prefixResolver) throws TransformerException;

    void initMatchPattern(XPath pathObj, String expression, PrefixResolver prefixResolver) throws TransformerException;
}
