/*
 * Holds the connection settings for the workflow server and builds JNDI contexts from them. It
 * also looks up the JMS queue connection factory and the event queue once and caches them. Each
 * constructor calls setup, which takes user name, password, organization and the URL list from a
 * LoadBalancer, overwriting any earlier values. setup then tries the URLs in order, so WLPIURL
 * ends at the first one that yields a context, or at the last one tried. Every later getContext
 * call opens a fresh context from these fields, and the caller must close it.
 */
package hu.zalrenex.otp.workflow.wlpi;

import hu.zalrenex.otp.mw.access.LoadBalancer;

import java.io.Serializable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * the context of access to WLPI
 *
 */
public  class WContext implements Serializable
{
	public static final String clientCharacterEncoding = "ISO-8859-2"; // latin-2
	public static final String serverCharacterEncoding = "ISO-8859-2";
	
    private String WLPIUserName;
    private String WLPIPassword;
    private String WLPIURL;
    private String WLPIOrganization;
	private LoadBalancer loadBalancer = null;

    /**
     * Null until the first call to the matching getter. After that the cached object is returned
     * without a new lookup.
     */
    protected QueueConnectionFactory queueConnectionFactory;
    protected Queue queue;
	
	private static final String JMS_FACTORY = "weblogic.jms.ConnectionFactory";
    private static final String JMS_QUEUE = "hu.iqsys.EventQueue";
	
	public void setup(boolean adminPreload) throws Exception {
		loadBalancer = new LoadBalancer();
        WLPIUserName = loadBalancer.getUserName();
        WLPIPassword = loadBalancer.getPassword();
        WLPIOrganization = loadBalancer.getOrganization();
		String[] list = loadBalancer.getUrlList();
		Context context = null;
		// Holds the most recent failure. It is printed only when no URL produced a context.
		Exception exp = null;
		// try the URLs one after the other until a context can be created
		for (int i = 0; i < list.length; i++) {
			try {
				// Set before the attempt because getContext reads the field. On success the loop
				// breaks and the working URL stays in place.
				WLPIURL = list[i];
				context = getContext();
			} catch (Exception e) {
				exp = e;
			}
			if (context != null)
				break;
		}
		if ((context == null) && (exp != null))
			exp.printStackTrace();
		// The probe context serves only to choose a URL, so it is closed at once. With an empty
		// URL list, nothing is tried and WLPIURL keeps its earlier value.
		if (context != null)
			context.close();
	}
	
    public WContext(String propertyFile, boolean adminPreload) throws Exception{
        // A missing key throws MissingResourceException. The values read here are then replaced by
        // setup from the LoadBalancer.
        ResourceBundle wlpiConnectParameters = ResourceBundle.getBundle(propertyFile);
        WLPIUserName = wlpiConnectParameters.getString("WLPIUserName");
        WLPIPassword = wlpiConnectParameters.getString("WLPIPassword");
        WLPIURL = wlpiConnectParameters.getString("WLPIURL");
        WLPIOrganization = wlpiConnectParameters.getString("WLPIOrganization");
		setup(adminPreload);
    }
	
	public WContext(boolean adminPreload) throws Exception {
		setup(adminPreload);
    }
	
	public void initWLPIConnection(boolean adminPreload) throws Exception{
		setup(adminPreload);
	}

	public static Context getInitialContext(String user, String password, String url) throws Exception {
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		props.put(Context.PROVIDER_URL, url);
		// Credentials are added only when a user is given. A null password becomes "" so that the
		// principal always goes out with a credential.
		if (user != null)	{
			props.put(Context.SECURITY_PRINCIPAL, user);
			if (password == null)
				password = "";
			props.put(Context.SECURITY_CREDENTIALS, password);
		}	
		return new InitialContext(props);
	}

    public void close()
    {
    }
	
	public Context getContext() throws Exception {
		return getInitialContext(WLPIUserName, WLPIPassword, WLPIURL);
	}
	
	public String getWLPIUserName() {return WLPIUserName;}
	public String getWLPIPassword() {return WLPIPassword;}
	public LoadBalancer getLoadBalancer() {return loadBalancer;}
	public String getWLPIOrganization() {return WLPIOrganization;}
	public String getWLPIURL() {return WLPIURL;}
	
    protected QueueConnectionFactory getQueueConnectionFactory(Context context) throws Exception {
		return (QueueConnectionFactory)context.lookup(JMS_FACTORY);
	}
	
	/**
	 * This method looks up the connection factory to a queue
	 * @return QueueConnectionfactory
	 * @throws Exception
	 */
	 public QueueConnectionFactory getQueueConnectionFactory() throws Exception {
		// The temporary context is closed in finally even when the lookup fails. In that case the
		// field stays null and the next call retries.
		if (queueConnectionFactory == null) {
			Context context = getContext();
			try {
				queueConnectionFactory = getQueueConnectionFactory(context);
			} finally {
				context.close();
			}
		}
		return queueConnectionFactory;
	}
	
	protected Queue getQueue(Context context) throws Exception {
		return (Queue)context.lookup(JMS_QUEUE);
	}
	
	/**
	 * In WLPI this looks up the Queue where we want to send our messages
	 * @return the event queue
	 * @throws Exception
	 */
	public Queue getQueue() throws Exception {
		// Cached like the connection factory; a failed lookup leaves queue null, so the next call
		// tries again.
		if (queue == null) {
			Context context = getContext();
			try {
				queue = getQueue(context);
			} finally {
				context.close();
			}
		}
		return queue;
	}
	
}
