/*
 * STAND-IN for WebLogic's JNDI factory (a host these machines lack). A context is served only for
 * a provider URL on this machine (t3://localhost:<port>); it holds the JMS queue connection factory
 * and event queue of an embedded, non-persistent ActiveMQ broker (vm://), and the in-process WLPI
 * workflow server stand-in.
 */
package weblogic.jndi;

import com.bea.wlpi.WorkflowServer;
import com.bea.wlpi.WorkflowServerImpl;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ReadOnlyContext;

public class WLInitialContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment) throws NamingException {
        String url = (String) environment.get(Context.PROVIDER_URL);
        if (url == null || !url.startsWith("t3://localhost:"))
            throw new CommunicationException("Cannot connect to " + url);
        Hashtable bindings = new Hashtable();
        bindings.put("weblogic.jms.ConnectionFactory",
                new ActiveMQConnectionFactory("vm://wlpi?broker.persistent=false&broker.useJmx=false"));
        bindings.put("hu.iqsys.EventQueue", new ActiveMQQueue("hu.iqsys.EventQueue"));
        bindings.put(WorkflowServer.JNDI_NAME, WorkflowServerImpl.getInstance());
        return new ReadOnlyContext(environment, bindings);
    }
}
