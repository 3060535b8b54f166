package hu.zalrenex.otp.mw.access;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A workflow instance's state as the WLPI server answered it.
 */
public class WorkflowState implements Serializable {

	private String instanceId;
	private String templateName;
	private boolean completed;
	private boolean timeout;
	private byte[] result;

	public WorkflowState(Hashtable serverState) {
		instanceId = (String) serverState.get("instanceId");
		templateName = (String) serverState.get("templateName");
		completed = Boolean.TRUE.equals(serverState.get("completed"));
		timeout = Boolean.TRUE.equals(serverState.get("timeout"));
		result = (byte[]) serverState.get("result");
	}

	public String getInstanceId() {return instanceId;}
	public String getTemplateName() {return templateName;}
	public boolean isCompleted() {return completed;}
	public boolean isTimeout() {return timeout;}
	public byte[] getResult() {return result;}
}
