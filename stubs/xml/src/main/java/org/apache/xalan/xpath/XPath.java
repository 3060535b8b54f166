/*
 * STAND-IN for the Xalan 1 XPath API (org.apache.xalan.xpath, no longer served: xalan 2.x dropped
 * it): only the members the workflow library calls, handing on to the XPath of xalan:xalan 2.7.3
 * (org.apache.xpath).
 */
package org.apache.xalan.xpath;

import javax.xml.transform.TransformerException;

import org.apache.xalan.xpath.xml.XMLParserLiaison;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Node;

/** A select expression or match pattern, compiled by an XPathProcessor. */
public class XPath {

    public static final double MATCH_SCORE_NONE = org.apache.xpath.XPath.MATCH_SCORE_NONE;

    org.apache.xpath.XPath compiled;

    public XObject execute(XMLParserLiaison support, Node contextNode, PrefixResolver prefixResolver)
            throws TransformerException {
        return new XObject(compiled.execute(new XPathContext(), contextNode,
                prefixResolver != null ? prefixResolver : new PrefixResolverDefault(contextNode)));
    }

    public double getMatchScore(XMLParserLiaison support, Node node) throws TransformerException {
        XPathContext xctxt = new XPathContext();
        return compiled.getMatchScore(xctxt, xctxt.getDTMHandleFromNode(node));
    }
}
