package hu.zalrenex.otp.workflow.wlpi;

/**
 * Gets implementation of an answer from the WLPI
 *
 */
public interface WAnswerFactory {
	/**
	 * Returns the WAnswer implementation for the given answer type name.
	 */
	public WAnswer getAnswerInstance(String answerType);
}
