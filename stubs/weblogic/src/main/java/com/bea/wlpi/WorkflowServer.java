/*
 * STAND-IN for the client API of the WLPI workflow server (a WebLogic host these machines lack):
 * the remote object that WLInitialContextFactory's contexts serve under JNDI_NAME.
 */
package com.bea.wlpi;

import java.rmi.RemoteException;
import java.util.Hashtable;

public interface WorkflowServer {

    String JNDI_NAME = "com.bea.wlpi.WorkflowServer";

    /** Starts an instance of the template from an XML event; a synchronous start completes at once. */
    String startWorkflow(String templateName, String xml, String organization, boolean sync) throws RemoteException;

    /**
     * The instance's state: instanceId, templateName, completed and timeout (Boolean) and, once
     * completed, result (the answer document as byte[]).
     */
    Hashtable getInstanceState(String instanceId) throws RemoteException;
}
