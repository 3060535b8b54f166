/*
 * STAND-IN for the Xalan 1 XPath API (org.apache.xalan.xpath, no longer served: xalan 2.x dropped
 * it): only the members the workflow library calls, handing on to the XPath of xalan:xalan 2.7.3
 * (org.apache.xpath).
 */
package org.apache.xalan.xpath.xml;

/** The XML support that XPaths execute against; xalan 2.7.3 needs none of its own here. */
public interface XMLParserLiaison {
}
