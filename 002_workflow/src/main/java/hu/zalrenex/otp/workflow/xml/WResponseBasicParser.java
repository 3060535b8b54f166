/*
 * Reads a response XML string with SAX and, from the direct children of a wlpiresponse root
 * element, extracts the instance id, the template definition id and the set of the other child tag
 * names. Parsing happens entirely in the constructor, with this object as content handler, and the
 * getters only return what the callbacks stored. If the root is not wlpiresponse nothing is
 * recorded. Parse errors are swallowed, leaving null ids and whatever tag names were seen before
 * the failure.
 */
package hu.zalrenex.otp.workflow.xml;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class WResponseBasicParser implements ContentHandler {
    /**
     * Set once the root element is wlpiresponse and never cleared afterwards; it gates every later
     * end tag.
     */
    private boolean isWlpiResponse = false;
    private String lastValue;
    private int lastDepth = 0;
    private String instanceId = null;
    private String templateDefinitionId = null;
    private HashSet elementTypes = new HashSet();

    public WResponseBasicParser(String xml) {
        try {
            if (xml != null) {
                Reader in = new StringReader(xml);
                XMLReader parser = new SAXParser();
                // external entities are not resolved
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setContentHandler(this);
                // parse the input
                parser.parse(new InputSource(in));
                in.close();
            }
        } catch (SAXParseException spe) {
            // probably a bad xml
        } catch (Exception e) {
        }
    }

    public final String getInstanceId() {
        return instanceId;
    }

    public final String getTemplateDefinitionId() {
        return templateDefinitionId;
    }

    /**
     * Returns the live set held by this parser, so later changes to it are shared with callers.
     */
    public final HashSet getElementTypes() {
        return elementTypes;
    }

    /**
     * Text may arrive in several chunks; they are concatenated until the next start tag resets the
     * buffer to null.
     */
    public void characters(char[] ch, int start, int length) {
        String value = new String(ch, start, length);

        if (lastValue == null) {                                // first characters?
            lastValue = value;
        } else {
            lastValue = lastValue + value;
        }
    }

    public void startElement(String namespaceURI, String localName,
                             String name, Attributes atts) {
        lastValue = null;
        lastDepth++;
        // Depth is incremented first, so 1 means the root element itself.
        if ( name.equals("wlpiresponse") && lastDepth == 1 ) {
            isWlpiResponse = true;
        }
    }

    public void endElement(String namespaceURI, String localName, String name) {

        if ( isWlpiResponse ) {
            // lastDepth is still the ending element's own depth here because it drops only after
            // these checks, so 2 selects direct children of the root.
            if ( name.equals("instanceid") && lastDepth == 2 ) {
                instanceId = lastValue;
            } else if ( name.equals("templatedefinitionid") && lastDepth == 2 ) {
                templateDefinitionId = lastValue;
            } else if ( lastDepth == 2 ) {
                if ( !elementTypes.contains(name) ) {
                    elementTypes.add(name);
                }
            }
        }

        lastDepth--;
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
        // not implemented
    }

    public void processingInstruction(String target, String data) {
        // not implemented
    }

    public void setDocumentLocator(Locator locator) {
        // not implemented
    }

    public void startDocument() {
        // not implemented
    }

    public void endDocument() {
        // not implemented
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        // not implemented
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        // not implemented
    }

    public void skippedEntity(String name) throws SAXException {
        // not implemented
    }

}
