/*
 * Parses a template definition XML string with SAX and collects one WVariable for each variable
 * element found at nesting depth 3, in document order. The constructor does all the work by
 * registering this object as the content handler, so the parser's callbacks run startElement,
 * characters and endElement against the fields below, and getVariables only reads the result.
 * Parse errors and other exceptions are caught and dropped, so the list holds whatever variables
 * were completed before the failure. A null input gives an empty list.
 */
package hu.zalrenex.otp.workflow.xml;

import hu.zalrenex.otp.workflow.wlpi.WVariable;

import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class TemplateDefVariableParser implements ContentHandler {
    private String lastValue;
    /**
     * The root element is at depth 1, because startElement increments before it tests.
     */
    private int lastDepth = 0;
    private WVariable lastVariable;
    /**
     * Set from the start of a qualifying variable element until the next end tag named variable;
     * end tags write into lastVariable only while it is set.
     */
    private boolean isVariableTag;
    private Vector variables = new Vector();

    public TemplateDefVariableParser(String xml) {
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

    /**
     * Returns the live Vector held by this parser, so changes a caller makes show up here.
     */
    public Vector getVariables() {
        return variables;
    }

    /**
     * SAX may split one text run over several calls, so chunks are appended until the next start
     * tag clears the buffer.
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
        // Because of this reset, an element with no text, such as an empty type element, ends with
        // a null value. setName and setType receive that null as is, and the boolean fields turn
        // it into false.
        lastValue = null;
        lastDepth++;
        // For example root/process/variable qualifies at depth 3, while a variable nested one
        // level deeper reaches depth 4 and is ignored.
        if ( name.equals("variable") && lastDepth == 3 ) {
            lastVariable = new WVariable();
            isVariableTag = true;
        }
    }

    public void endElement(String namespaceURI, String localName, String name) {

        if ( isVariableTag ) {
            if ( name.equals("variable") ) {
                variables.add(lastVariable);
                isVariableTag = false;
            } else if ( name.equals("name") ) {
                lastVariable.setName(lastValue);
            } else if ( name.equals("type") ) {
                lastVariable.setType(lastValue);
            } else if ( name.equals("inmandatory") ) {
                // Only the exact string "true" gives true; "TRUE", "true" with surrounding
                // whitespace, or null all give false.
                lastVariable.setMandatory("true".equals(lastValue));
            } else if ( name.equals("in") ) {
                lastVariable.setInParam("true".equals(lastValue));
            } else if ( name.equals("out") ) {
                lastVariable.setOutParam("true".equals(lastValue));
            }
        }

        // The decrement comes after the checks, so above it the depth still equals the ending
        // element's own depth.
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
