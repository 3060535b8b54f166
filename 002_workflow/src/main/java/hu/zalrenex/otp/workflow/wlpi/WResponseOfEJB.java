/*
 * Fetches a workflow's state from the context's load balancer by clientTransactionId and, once it
 * is completed, parses its result bytes and loads them into an answer that the factory builds for
 * the state's template name. acquire makes one poll per call and returns false while the workflow
 * is still running, so callers repeat it. acquireSync applies the same loading to a state the
 * caller already holds. isFinished and getTemplateName read the stored state and treat a missing
 * one as unfinished with no name.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.mw.access.LoadBalancer;
import hu.zalrenex.otp.mw.access.WorkflowState;
import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;

import java.io.Serializable;

public class WResponseOfEJB extends WResponse implements Serializable {

	/**
	 * Null until acquire or acquireSync stores a state.
	 */
	private WorkflowState state = null;

	/**
	 * Constructor
	 * @param clientTransactionId
	 */
	public WResponseOfEJB(String clientTransactionId) {
		super(clientTransactionId);
	}

	/**
	 * Constructor
	 * @param clientTransactionId
	 * @param templateId
	 */
	public WResponseOfEJB(String clientTransactionId, String templateId) {
		super(clientTransactionId, templateId);
	}

	/**
	 * Queries the workflow state once and loads the answer if it is completed.
	 * @return boolean true if response arrived, false otherwise
	 */
	public boolean acquire(WContext context, boolean forceSync, WAnswerFactory answerFactory) throws GeneralWorkflowException {

		LoadBalancer loadBalancer = context.getLoadBalancer();

		try {
			// Any lookup failure becomes CANNOT_GET_WORKFLOW_ANSWER, and the previous state is
			// kept.
			state = loadBalancer.getWorkflowState(clientTransactionId);
		} catch(Exception e) {
			e.printStackTrace();
			throw new GeneralWorkflowException("CANNOT_GET_WORKFLOW_ANSWER", e.getMessage());
		}
		// Any parse or answer-loading error of a completed state is reported as an unknown answer
		// schema.
		if (state.isCompleted()) {
			try {
				originalResponse = state.getResult();
				extractOriginalResponseDOM();
				answer = answerFactory.getAnswerInstance(state.getTemplateName());
				answer.load(getOriginalResponseDOM());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				throw new GeneralWorkflowException("UNKNOWN_WORKFLOW_ANSWER_SCHEMA", e.getMessage());
			}
		}
		else if (state.isTimeout()) {
			throw new GeneralWorkflowException("WORKFLOW_ANSWER_POLLING_TIMEOUT", "Timeout");
		}
		// Neither completed nor timed out: the caller should poll again later.
		return false;
	}

	public void acquireSync(WContext context, WorkflowState st, WAnswerFactory answerFactory)  throws GeneralWorkflowException
	{
		state=st;
		// Replaces the id given to the constructor with the state's instance id, so later messages
		// and exceptions carry that id.
		clientTransactionId=state.getInstanceId();
        instanceId=state.getInstanceId();
		try {
			originalResponse = state.getResult();
			extractOriginalResponseDOM();
			answer = answerFactory.getAnswerInstance(state.getTemplateName());
			answer.load(getOriginalResponseDOM());
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeneralWorkflowException("UNKNOWN_WORKFLOW_ANSWER_SCHEMA", e.getMessage());
		}	
		
	}

	/**
	 * Reflects the last stored state only; it does not query the load balancer again.
	 */
	public boolean isFinished() {

		if (state != null) return state.isCompleted();
		else return false;
	}
	
	public String getInstanceId() {
		return state.getInstanceId();
	}
	
	public String getTemplateName() {
		if (state == null) return null;
		return state.getTemplateName();
	}

}
