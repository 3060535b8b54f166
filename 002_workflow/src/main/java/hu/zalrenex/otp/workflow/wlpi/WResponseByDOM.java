package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Response built from a DOM already in hand, so it needs no polling and is always finished.
 */
public class WResponseByDOM extends WResponse implements Serializable {

	private String templateName;
	
	/**
	 * Constructor
	 * @param answer
	 * @param templateName
	 */
	public WResponseByDOM(Node answer, String templateName) {
		super();
		originalResponseDOM = answer;
		try {
			// Serializes the owning document, not only the given node, so the stored bytes can
			// contain more than the answer element; a serialization failure leaves them null.
			originalResponse = XMLTools.DOMToByteArray((answer instanceof Document) ? (Document) answer : answer.getOwnerDocument(),  null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.templateName = templateName;
	}

	public WResponseByDOM(Element answer, String templateName) {
		super();
		originalResponseDOM = answer;
		try {
			originalResponse = XMLTools.DOMToByteArray(answer.getOwnerDocument(),  null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.templateName = templateName;
	}

	/**
	 * Not blocking acquire implementation!
	 * Immediate decision about the response, extraction
	 * @return boolean true if the answer could be loaded
	 */
	public boolean acquire(WContext context,  boolean forceSync, WAnswerFactory answerFactory) throws GeneralWorkflowException {

		try {
			// The raw bytes are dropped here; only the DOM held since construction is used to load
			// the answer.
			originalResponse = null;

			answer = answerFactory.getAnswerInstance(templateName);
			answer.load(getOriginalResponseDOM());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeneralWorkflowException("UNKNOWN_WORKFLOW_ANSWER_SCHEMA", e.getMessage());
		} 
		
	}
		

	/**
	 * Left empty so the DOM from the constructor is never replaced by a parse of the raw bytes.
	 */
	protected void extractOriginalResponseDOM() throws GeneralWorkflowException {
	}

	public boolean isFinished() {

		// When it is used only direct, it should be always true
		return true;	
	}
	
	public String getInstanceId() {
		return null;
	}
	
}
