package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.workflow.exceptions.GeneralWorkflowException;

/**
 * A workflow poller implementation to find the GUID (InstanceId) of an instance which was sent
 * earlier through the WLPI and only the record id (or other unique identifier) is known
 *
 */
public abstract class WPoller 
{
	/**
	 * Always returns null here, so callers must handle a missing implementation.
	 */
	public static WPoller getImplementation(){return null;}
	public abstract String pollForInstanceId(WContext context, String workflowId, String rootNodeName, Object uniqueRowId) throws GeneralWorkflowException;
}
