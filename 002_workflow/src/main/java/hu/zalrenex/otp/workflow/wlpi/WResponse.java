/*
 * Base class for a workflow response: it keeps the raw XML reply bytes, turns them into a DOM on
 * first use, and reads the answer/messagelist and answer/infolist elements from it. Subclasses
 * implement acquire, which fills originalResponse and answer, and isFinished. Every status query
 * (isSuccessful, isParking, isSmsConfirm, isSignatureNeeded, hasErrors, getErrors, getInfos) goes
 * through extractMessages. That method parses the message list once and caches four Boolean flags
 * plus the message and info vectors. Message texts found in the static text sets set flags, and
 * any text outside successTexts is kept as an error message.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class WResponse implements Serializable { 

	public static String ROOTELEMENT_TAG = "answer";
	/**
	 * Paths start at the DOM root: the message children of answer/messagelist carry the status
	 * texts, while answer/infolist is optional.
	 */
	public static String MESSAGELIST_PATH = ROOTELEMENT_TAG+"/messagelist";
	public static String MESSAGEITEM = "message";
	public static String INFOLIST_PATH = ROOTELEMENT_TAG+"/infolist";
	public static String INFOITEM = "info";

	/**
	 * Every text in the three narrower arrays also appears here. For example, a PARKOLAS message
	 * sets both the success and the parking flag and is not stored as an error message.
	 */
	public static String[] SUCCESS_TEXTS = { "SIKER", "SIKERESBEJELENTKEZES", "PARKOLAS", "ALAIRASSZUKSEGES", "JOVAHAGYASSZUKSEGES"};
	public static String[] PARKING_TEXTS = { "PARKOLAS"};
	public static String[] SMSCONFIRM_TEXTS = { "JOVAHAGYASSZUKSEGES"};
	public static String[] SIGNATURENEEDED_TEXTS = { "ALAIRASSZUKSEGES"};

 	protected static final long WAIT_TILL_STARTED = 10000L;
	protected static final long MS_WAIT_OF_STARTING = 250L;
	protected static final long WAIT_TILL_FINISHED = 10000L;
	protected static final long MS_WAIT_OF_FINISHING = 250L;

	protected String clientTransactionId = null;
	protected boolean acquired;
	protected String instanceId = null;
	protected String templateId = null;
	protected byte[] originalResponse = null;
	/**
	 * Not serialized, so it is null after deserialization, and getOriginalResponseDOM rebuilds it
	 * from originalResponse.
	 */
	protected transient Node originalResponseDOM = null;
	protected WAnswer answer = null;
	/**
	 * messages holds the message texts not found in successTexts; infos holds the non-null info
	 * texts.
	 */
	Vector messages = new Vector();
	Vector infos = new Vector();
	/**
	 * Null means no extraction has finished yet; extractMessages sets all four flags together
	 * before it reads any message.
	 */
	Boolean hasSuccessfulAnswer = null;
	Boolean hasParkingAnswer = null;
	Boolean hasSmsConfirmAnswer = null;
	Boolean hasSignatureNeededAnswer = null;
	/**
	 * Static fields initialize in text order, so the arrays above are already filled when these
	 * loaders run; changing the public arrays later does not change the sets.
	 */
	protected static HashSet successTexts = loadSuccessTexts();
	protected static HashSet parkingTexts = loadParkingTexts();
	protected static HashSet smsConfirmTexts = loadSmsConfirmTexts();
	protected static HashSet signatureNeededTexts = loadSignatureNeededTexts();

	protected static HashSet loadSuccessTexts() {
		HashSet result = new HashSet();
		for (int i=0; i<SUCCESS_TEXTS.length; i++) result.add(SUCCESS_TEXTS[i]);
		return result;
	} 
	protected static HashSet loadParkingTexts() {
		HashSet result = new HashSet();
		for (int i=0; i<PARKING_TEXTS.length; i++) result.add(PARKING_TEXTS[i]);
		return result;
	} 
	protected static HashSet loadSmsConfirmTexts() {
		HashSet result = new HashSet();
		for (int i=0; i<SMSCONFIRM_TEXTS.length; i++) result.add(SMSCONFIRM_TEXTS[i]);
		return result;
	} 
	protected static HashSet loadSignatureNeededTexts() {
		HashSet result = new HashSet();
		for (int i=0; i<SIGNATURENEEDED_TEXTS.length; i++) result.add(SIGNATURENEEDED_TEXTS[i]);
		return result;
	} 

	public WResponse()
	{}

	public WResponse(String clientTransactionId)
	{ 
		this.clientTransactionId = clientTransactionId;
	}

	public WResponse(String clientTransactionId, String templateId)
	{ 
		this.clientTransactionId = clientTransactionId;
		this.templateId = templateId;
	}
	
   /**
	* This method executes the response extraction and gives back its status.
	*/ 
	public abstract boolean acquire(WContext context, boolean forceSync, WAnswerFactory answerFactory) throws GeneralWorkflowException;

	/**
	 * Convenience overload that always asks the subclass for a non-forced acquire.
	 */
	public boolean acquire(WContext context, WAnswerFactory answerFactory) throws GeneralWorkflowException {
		return acquire(context, false, answerFactory);
	}
	
   /**
	* This method gives back the finishing state of the response.
	*/ 
	public abstract boolean isFinished();
	
   /**
	* This method gives back whether the response was successfully extracted.
	*/ 
	public boolean isAcquired() {
		return acquired;
	}

	protected void extractMessages() throws GeneralWorkflowException {
		// Returns at once after a completed extraction; because the flags are set before the loop,
		// even a reply holding only success texts is not parsed again.
		if ((messages.size() > 0) || (hasSuccessfulAnswer != null))
			return;

		Element messageList = XMLTools.getElementByPath(getOriginalResponseDOM(), MESSAGELIST_PATH);
		// Throwing here leaves the flags null, so the next call parses again.
		if (messageList == null) {
			throw new GeneralWorkflowException("INVALID_RESPONSE_FORMAT", clientTransactionId);
		}
		hasSuccessfulAnswer = new Boolean(false); // may change in the following loop
		hasParkingAnswer = new Boolean(false);
		hasSmsConfirmAnswer = new Boolean(false);
		hasSignatureNeededAnswer = new Boolean(false);
		List messagesList = XMLTools.getChildElements(messageList, MESSAGEITEM);
		for (int i=0; i<messagesList.size(); i++) {
			Element message = (Element) messagesList.get(i);
			String messageText = XMLTools.getElementText(message);
			// Example: messages SIKER and X give hasSuccessfulAnswer true and messages [X];
			// messages PARKOLAS alone give success and parking true and an empty message vector.
			if ((messageText != null) && successTexts.contains(messageText))
				hasSuccessfulAnswer = new Boolean(true);
			else messages.add(messageText);
			if ((messageText != null) && parkingTexts.contains(messageText))
				hasParkingAnswer = new Boolean(true);
			if ((messageText != null) && smsConfirmTexts.contains(messageText))
				hasSmsConfirmAnswer = new Boolean(true);
			if ((messageText != null) && signatureNeededTexts.contains(messageText))
				hasSignatureNeededAnswer = new Boolean(true);
		}
		Element infoList = XMLTools.getElementByPath(getOriginalResponseDOM(), INFOLIST_PATH);
		// May be not exist
		if (infoList != null) {
			List infosList = XMLTools.getChildElements(infoList, INFOITEM);
			for (int i=0; i<infosList.size(); i++) {
				Element info = (Element) infosList.get(i);
				String infoText = XMLTools.getElementText(info);
				if (infoText != null) infos.add(infoText);
			}
		}
	}
	
	public boolean hasErrors() {
		// Stays false until finished; after that it is true only when no success text was seen and
		// at least one other message exists. A failed extraction makes isSuccessful false but
		// leaves messages empty, so the result is false as well.
		if (!isFinished()) return false;
		return (!isSuccessful() && (messages.size() > 0));
	}

	public Vector getErrors() {
		// Null while unfinished; a failed extraction is swallowed and the vector is returned as it
		// stands, possibly empty.
		if (!isFinished()) return null;
		// Extracts the messages first when no flag has been read yet.
		if (hasSuccessfulAnswer == null) {
			try {
				extractMessages();
			} catch(GeneralWorkflowException e) {}
		}
		return messages;
	}

	public Vector getInfos() {
		// Same pattern as getErrors, for the info texts.
		if (!isFinished()) return null;
		if (hasSuccessfulAnswer == null) {
			try {
				extractMessages();
			} catch(GeneralWorkflowException e) {}
		}
		return infos;
	}

	public String extractAnswer() throws GeneralWorkflowException {
		// Throws when the response is not acquired or has no messagelist; otherwise returns the
		// fixed string below.
		if (!isValidResponse())
			throw new GeneralWorkflowException("INVALID_RESPONSE_FORMAT", clientTransactionId);
		return "originalResponse";
	}			

	protected void extractOriginalResponseDOM() throws GeneralWorkflowException {
		try {
			// Parses only once; any parse exception is rethrown with its message and the
			// clientTransactionId.
			if (originalResponseDOM == null) {
				originalResponseDOM = XMLTools.byteArrayToDOM(originalResponse);
			}
		} catch (Exception e) {
			throw new GeneralWorkflowException(e.getMessage(), clientTransactionId);
		}

	}

	public boolean isValidResponse() {
		// False before acquisition; otherwise valid only if answer/messagelist exists, and a parse
		// failure also counts as invalid.
		if (!acquired) return false;
		Element messageList = null;
		try {
			messageList = XMLTools.getElementByPath(getOriginalResponseDOM(), MESSAGELIST_PATH);
			return (messageList != null);
		} catch(GeneralWorkflowException e) {
			return false;
		}
	}

	public boolean isSuccessful() {
		try {
			// All four is* checks share this shape: an extraction failure returns false, otherwise
			// the cached flag is read, which extraction has just set to non-null.
			extractMessages();
		} catch(GeneralWorkflowException e) {
			return false;
		}
		return hasSuccessfulAnswer.booleanValue();
	}

	public boolean isParking() {
		try {
			extractMessages();
		} catch(GeneralWorkflowException e) {
			return false;
		}
		return hasParkingAnswer.booleanValue();
	}

	public boolean isSmsConfirm() {
		try {
			extractMessages();
		} catch(GeneralWorkflowException e) {
			return false;
		}
		return hasSmsConfirmAnswer.booleanValue();
	}

	public boolean isSignatureNeeded() {
		try {
			extractMessages();
		} catch(GeneralWorkflowException e) {
			return false;
		}
		return hasSignatureNeededAnswer.booleanValue();
	}

	public String getInstanceId() {
		return instanceId; // return the primary instance id, not the clientTransactionId
	}

	public String getClientTransactionId() {
		return clientTransactionId;
	}

	public WAnswer getAnswer() {
		return answer;
	}
	
   /**
	* Access to the original XML response
	*/ 
	public byte[] getOriginalResponse() {
		return originalResponse;
	}

   /**
	* Access to the original XML response
	*/ 
	public Node getOriginalResponseDOM() throws GeneralWorkflowException {
		// The first call parses the bytes; later calls return the cached node even if
		// originalResponse has since changed.
		extractOriginalResponseDOM();
		return originalResponseDOM;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("clientTransactionId: "+clientTransactionId+"\n");
		buf.append("acquired: "+acquired+"\n");
		buf.append("instanceId: "+instanceId+"\n");
		buf.append("templateId: "+templateId+"\n");
		buf.append("hasSuccessfulAnswer: "+hasSuccessfulAnswer+"\n");
		buf.append("hasParkingAnswer: "+hasParkingAnswer+"\n");
		buf.append("hasSmsConfirmAnswer: "+hasSmsConfirmAnswer+"\n");
		buf.append("isFinished(): "+isFinished()+"\n");
		buf.append("messages: [");
		for (int i=0; i<messages.size(); i++) {
			buf.append(messages.get(i));
		}
		buf.append("]\n");
		buf.append("infos: [");
		for (int i=0; i<infos.size(); i++) {
			buf.append(infos.get(i));
		}
		buf.append("]\n");
		if (answer != null) {
			buf.append("answer.data: "+answer.getData()+"\n");
		}
		return buf.toString();
	}
}
