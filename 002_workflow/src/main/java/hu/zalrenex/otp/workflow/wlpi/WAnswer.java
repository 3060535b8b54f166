/*
 * Base for answers that arrive from the workflow engine as XML. Subclasses implement
 * load(Document) to read a reply and store the result through setData, either as a single bean or
 * as a list bean that the list accessors unwrap. The protected helpers find elements and their
 * text through XMLTools. For a Document the path is taken under the /answer root; for an Element
 * or Node it is taken relative to that node. Where the list element is absent, the iterator
 * helpers return an empty iterator.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.wlpi.model.WorkflowAnswerBean;
import hu.zalrenex.otp.workflow.wlpi.model.WorkflowAnswerBeanList;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An answer from the WLPI: abstract answer class
 *
 */
public abstract class WAnswer implements Serializable  
{
	/**
	 * Parsed result of the answer. It stays null until a subclass or caller sets it, and then
	 * toString returns null.
	 */
	private WorkflowAnswerBean data = null;
	
	// ez alapjan alakitsunk ki egy aktualis WAnswer objektumot, ami 
	// ha nem ures, akkor az erkezett valaszt is beallitja neki atadott parameterknent
	abstract public void load(Document answer);
    /**
     * Forwards only when the node is a whole Document. Any other node is ignored and data is left
     * unchanged.
     */
    public void load(Node answer) {
        if (answer instanceof Document) { this.load((Document)answer); }
    }
	
	public WorkflowAnswerBean getData() {
		return data;
	}
	public void setData(WorkflowAnswerBean in) {
		data = in;
	}
	
	public boolean isListData() {
		return (data instanceof WorkflowAnswerBeanList);
	}
	/**
	 * Returns null both for a single bean and for no data, since instanceof is false on null.
	 */
	public List getDataList() {
		if (isListData())
			return ((WorkflowAnswerBeanList) data).getElements();
	    else
	    	return null;
	}
	public Iterator getDataIterator() {
		if (isListData())
			return ((WorkflowAnswerBeanList) data).iterator();
	    else
	    	return null;
	}
	
	public String toString() {
		if (getData() != null)
			return getData().toString();
		return null;
	}

	// az elobbi eljarasok adjak vissza azt az objektumot (paramatert),
    // amit majd az XMLTools
    // fuggvenyei feldolgozhatnak

    protected String getElementText(Document answer, String tagName)
    {
        if (answer == null)
            return null;
		// The path is normalised so that "status" and "/status" both resolve to "/answer/status".
		tagName = checkTagName(tagName);
        return XMLTools.getTagByPath(answer, "/answer" + tagName);

    }

    protected Element getElement(Document answer, String tagName)
    {
        if (answer == null)
            return null;
		tagName = checkTagName(tagName);
        return XMLTools.getElementByPath(answer, "/answer" + tagName);
    }

	protected Element getElement(Node answer, String tagName)
    {
        if (answer == null)
            return null;
        // Unlike the Document overload, the path is used exactly as given, with no /answer prefix
        // and no slash added.
        return XMLTools.getElementByPath(answer, tagName);
    }

	protected String getElementText(Element answerElement, String tagName)
    {
        if (answerElement == null)
            return null;
        // Only a direct child named tagName is read. A missing child yields null through
        // getElementText(Element).
        Element child = XMLTools.getChildOfElement(answerElement, tagName);
        return getElementText(child);
    }
		
	protected Iterator getElementTextIterator(Document answer, String listTag, String elementTag)
    {
        if (answer == null)
            return (new Vector()).iterator();
        Vector result = new Vector();
		listTag = checkTagName(listTag);
        // Elements whose text comes back null are skipped, so the iterator holds only texts that
        // are present.
        Element listElement = XMLTools.getElementByPath(answer, "/answer" + listTag);
        if (listElement != null) {
            List listChilds = XMLTools.getChildElements(listElement, elementTag);
            for (int i = 0; i < listChilds.size(); i++) {
                String childText = XMLTools.getElementLongText((Element) listChilds.get(i));
                if (childText != null)
					result.add(childText);
            }
        }
        return result.iterator();
    }
	
	protected Iterator getElementTextIterator(Element answerElement, String listTag, String elementTag)
    {
        if (answerElement == null)
            return (new Vector()).iterator();
        Vector result = new Vector();
        // The list path is relative to answerElement and is not normalised by checkTagName.
        Element listElement = XMLTools.getElementByPath(answerElement, listTag);
        if (listElement != null) {
            List listChilds = XMLTools.getChildElements(listElement, elementTag);
            for (int i = 0; i < listChilds.size(); i++) {
                String childText = XMLTools.getElementLongText((Element) listChilds.get(i));
                if (childText != null)
					result.add(childText);
            }
        }
        return result.iterator();
    }

	protected Iterator getElementIterator(Document answer, String listTag, String elementTag)
    {
		List result;
		listTag = checkTagName(listTag);
        // A missing list element gives an empty iterator rather than null, so callers can loop
        // without a check.
        Element listElement = XMLTools.getElementByPath(answer, "/answer" + listTag);
        if (listElement != null)
            result = XMLTools.getChildElements(listElement, elementTag);
        else
			result = new Vector();
        return result.iterator();
    }
	
	protected Iterator getElementIterator(Element answerElement, String listTag, String elementTag)
    {
        Element listElement;
		// A null or empty listTag means the children are taken straight from answerElement itself.
		if ((listTag == null) || (listTag.length() == 0))
			listElement = answerElement;
		else
			listElement = XMLTools.getElementByPath(answerElement, listTag);
		List result;
        if (listElement != null)
            result = XMLTools.getChildElements(listElement, elementTag);
        else
			result = new Vector();
        return result.iterator();
    }

	protected String getElementText(Element answerElement)
    {
        if (answerElement != null)
            return XMLTools.getElementLongText(answerElement);
		return null;
    }
	
	/**
	 * The tag name must be non-null and non-empty. An empty string makes charAt(0) throw
	 * StringIndexOutOfBoundsException.
	 */
	protected String checkTagName(String tagName) {
		if (tagName.charAt(0) != '/')
			return "/" + tagName;
		return tagName;
	}
}
