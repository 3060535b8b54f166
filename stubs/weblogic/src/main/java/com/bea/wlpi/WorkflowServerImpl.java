/*
 * STAND-IN for the WLPI workflow server (a WebLogic host these machines lack), in-process: each
 * start gets a new instance id; a synchronous start completes at once, an asynchronous one after
 * its first state query. A completed instance's result is an answer document: root "answer", a
 * "messagelist" with the message SIKER, and the event's variables copied under "answer". An
 * unknown instance id reports a timeout.
 */
package com.bea.wlpi;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WorkflowServerImpl implements WorkflowServer {

    private static final WorkflowServerImpl INSTANCE = new WorkflowServerImpl();

    private final Hashtable instances = new Hashtable();
    private long counter = System.currentTimeMillis();

    public static WorkflowServer getInstance() {
        return INSTANCE;
    }

    public synchronized String startWorkflow(String templateName, String xml, String organization, boolean sync)
            throws RemoteException {
        Hashtable state = new Hashtable();
        String instanceId = String.valueOf(++counter);
        state.put("instanceId", instanceId);
        state.put("templateName", templateName);
        state.put("timeout", Boolean.FALSE);
        state.put("completed", Boolean.FALSE);
        state.put("answer", answer(xml));
        instances.put(instanceId, state);
        if (sync)
            complete(state);
        return instanceId;
    }

    public synchronized Hashtable getInstanceState(String instanceId) throws RemoteException {
        Hashtable state = (Hashtable) instances.get(instanceId);
        if (state == null) {
            state = new Hashtable();
            state.put("instanceId", instanceId);
            state.put("completed", Boolean.FALSE);
            state.put("timeout", Boolean.TRUE);
            return state;
        }
        Hashtable answer = new Hashtable(state);
        answer.remove("answer");
        complete(state);
        return answer;
    }

    private void complete(Hashtable state) {
        state.put("completed", Boolean.TRUE);
        state.put("result", state.get("answer"));
    }

    /** The answer document of an event: its variables under "answer", beside a messagelist with SIKER. */
    private static byte[] answer(String xml) throws RemoteException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document event = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Document answer = dbf.newDocumentBuilder().newDocument();
            Element root = (Element) answer.appendChild(answer.createElement("answer"));
            Element messages = (Element) root.appendChild(answer.createElement("messagelist"));
            messages.appendChild(answer.createElement("message")).appendChild(answer.createTextNode("SIKER"));
            Node variables = event.getElementsByTagName("Variables").item(0);
            for (Node n = variables == null ? null : variables.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    root.appendChild(answer.importNode(n, true));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new RemoteException("Invalid workflow event: " + e.getMessage(), e);
        }
    }
}
