package hu.zalrenex.otp.mw.access;

import hu.zalrenex.otp.workflow.wlpi.WContext;

import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;

import org.apache.log4j.Category;

import com.bea.wlpi.WorkflowServer;

/**
 * Access to the WLPI servers listed in the "loadbalancer" bundle: each call goes to the next
 * server URL in turn and falls over to the following one when a server fails.
 */
public class LoadBalancer implements Serializable {

	public static final String BUNDLE = "loadbalancer";

	protected static final Category log = Category.getInstance(LoadBalancer.class.getName());

	private String userName;
	private String password;
	private String organization;
	private String[] urlList;
	private int nextUrl = 0;

	public LoadBalancer() {
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
		userName = bundle.getString("user");
		password = bundle.getString("password");
		organization = bundle.getString("organization");
		StringTokenizer st = new StringTokenizer(bundle.getString("urlList"), ",");
		urlList = new String[st.countTokens()];
		for (int i = 0; i < urlList.length; i++)
			urlList[i] = st.nextToken().trim();
	}

	public String getUserName() {return userName;}
	public String getPassword() {return password;}
	public String getOrganization() {return organization;}
	public String[] getUrlList() {return urlList;}

	public String startWorkflow(String templateName, String xml) throws Exception {
		return (String) invoke(templateName, xml, null, false, null);
	}

	public String startWorkflowOrg(String templateName, String xml, String organization) throws Exception {
		return (String) invoke(templateName, xml, organization, false, null);
	}

	public WorkflowState startWorkflowSync(String templateName, String xml) throws Exception {
		return (WorkflowState) invoke(templateName, xml, null, true, null);
	}

	public WorkflowState startProcess(String templateName, String xml) throws Exception {
		return (WorkflowState) invoke(templateName, xml, null, true, null);
	}

	public WorkflowState getWorkflowState(String instanceId) throws Exception {
		return (WorkflowState) invoke(null, null, null, false, instanceId);
	}

	/**
	 * With an instance id it queries that instance's state; else it starts the template, and a
	 * synchronous start gives back the finished state.
	 */
	protected Object invoke(String templateName, String xml, String org, boolean sync, String instanceId)
			throws Exception {
		Exception last = new Exception("NO_WORKFLOW_SERVER_URL");
		for (int i = 0; i < urlList.length; i++) {
			String url;
			synchronized (this) {
				url = urlList[nextUrl];
				nextUrl = (nextUrl + 1) % urlList.length;
			}
			try {
				Context context = WContext.getInitialContext(userName, password, url);
				try {
					WorkflowServer server = (WorkflowServer) context.lookup(WorkflowServer.JNDI_NAME);
					if (instanceId != null)
						return new WorkflowState(server.getInstanceState(instanceId));
					String id = server.startWorkflow(templateName, xml, org, sync);
					return sync ? new WorkflowState(server.getInstanceState(id)) : id;
				} finally {
					context.close();
				}
			} catch (Exception e) {
				log.warn("WLPI server failed: " + url + ": " + e.getMessage());
				last = e;
			}
		}
		throw last;
	}
}
