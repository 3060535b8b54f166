/*
 * Serves as the base servlet for the WebShop pages. init loads a subclass-named properties
 * resource, reads the default URLs and flags from it and configures log4j with it. GET and POST
 * both go to the subclass's process, and any exception escaping it sends the browser to the
 * default failure page. SOAP stubs are created lazily per posId and cached for the servlet's
 * lifetime. Per-posId settings come from keys that carry a "_" + posId suffix and fall back to the
 * unsuffixed defaults. doForward either formats the URL with MessageFormat and dispatches
 * internally or sends a redirect, as force_url_forward decides.
 */
package hu.zalrenex.otp.webshop.servlets;

import hu.zalrenex.otp.webshop.webshopclient.OTPWebShopQuerySoapBindingStub;
import hu.zalrenex.otp.webshop.webshopclient.WebShopTranzAzon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public abstract class SimpleShop extends HttpServlet {
    
    protected String webshopClientUrl = null;
    private String webshopSuccessAnswerPageUrl = null;
    private String webshopFailedAnswerPageUrl = null;
    private String webshopCancelledAnswerPageUrl = null;
    protected String webshopCustomerPageUrl = null;
    /**
     * The true here is always overwritten in init: a missing or non-"TRUE" property makes it
     * false.
     */
    private boolean appendTranDataToBackUrl = true;
    
    /**
     * When true, the four-argument doForward dispatches inside the container instead of
     * redirecting the browser.
     */
    protected boolean forceForwards = false;
    
    /**
     * Maps posId to its stub. The null key is allowed, which ping relies on. It is accessed only
     * from the synchronized getWebshopSoapBinding.
     */
    private Map webshopclientMap = new HashMap();

    protected Category category = null;
    
    private Properties props = null;

    /**
     * The null posId looks up the key "webshopclient_url_null", which normally falls back to the
     * default URL, and caches that stub under null.
     */
    public void ping() throws RemoteException {
        getWebshopSoapBinding(null).ping();
    }
    
    /**
     * Returns the server-issued id only on a SIKER answer. Otherwise the response code, or
     * "<Ismeretlen hiba>" for a null answer, is thrown.
     */
    public String tranzakcioAzonositoGeneralas(String posId) throws RemoteException, WebShopTransactionException {
        
        String tranzAzon = null;

        WebShopTranzAzon eredmeny = getWebshopSoapBinding(posId).tranzakcioAzonositoGeneralas(posId);

        if (eredmeny != null && "SIKER".equals(eredmeny.getValaszKod())) {
            tranzAzon = eredmeny.getAzonosito();
        } else {
            throw new WebShopTransactionException(eredmeny == null ? "<Ismeretlen hiba>" : eredmeny.getValaszKod());
        }

        return tranzAzon;
    }

    public String getStringRequestAttribute(ServletRequest request, String paramName) {
        return request.getParameter(paramName);
    }

    /**
     * Turns blank values into null, e.g. " " gives null while " x " comes back untrimmed.
     */
    public String getTrimmedStringRequestAttribute(ServletRequest request, String paramName) {
        String param = getStringRequestAttribute(request, paramName);
        if (param != null && param.trim().length() == 0)
            param = null;

        return param;
    }
    
    /**
     * Accepts only "on" (a checked HTML checkbox) or "true", ignoring case; a missing value or any
     * other text gives false.
     */
    public boolean getBooleanRequestAttribute(ServletRequest request, String paramName) {
        String str = request.getParameter(paramName);        
        return str != null && ("on".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str));
    }

    /**
     * A missing or non-numeric parameter throws NumberFormatException.
     */
    public long getLongRequestAttribute(ServletRequest request, String paramName) {
        String str = request.getParameter(paramName);        
        return new Long(str).longValue();
    }

    public abstract String getPropertyFileName();

    /**
     * If the resource is missing, is is null and load throws, so init fails with a
     * ServletException after the log line. Subclasses must call this before using props-based
     * getters.
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        props = null;
        InputStream is = null;

        try {
            
            is = this.getClass().getClassLoader().getResourceAsStream(getPropertyFileName());
            if (is == null)
                System.out.println("Hiba az inicializalasa kozben.");
            
            props = new Properties();
            props.load(is);
            is.close();
        } catch (Exception ex) {
            System.out.println("Hiba az inicializalasa kozben.");
            ex.printStackTrace();
            throw new ServletException(ex);
        }
        
        webshopClientUrl = props.getProperty("webshopclient_url");
        webshopSuccessAnswerPageUrl = props.getProperty("webshop_success_answerpage_url"); 
        webshopFailedAnswerPageUrl = props.getProperty("webshop_failed_answerpage_url"); 
        webshopCancelledAnswerPageUrl = props.getProperty("webshop_cancelled_answerpage_url"); 
        webshopCustomerPageUrl = props.getProperty("webshop_customerpage_url");
        // Both flags require the literal text TRUE in any case; a missing key means false.
        forceForwards = "TRUE".equalsIgnoreCase(props.getProperty("force_url_forward"));
        appendTranDataToBackUrl = "TRUE".equalsIgnoreCase(props.getProperty("append_trandata_to_backurl"));

        System.out.println("Shop Servlet inicializálás... ");
        System.out.print("- webshopclient_url: " + webshopClientUrl + " ... ");
        
        System.out.println("- webshop_success_answerpage_url: " + webshopSuccessAnswerPageUrl);
        System.out.println("- webshop_failed_answerpage_url: " + webshopFailedAnswerPageUrl);
        System.out.println("- webshop_customerpage_url: " + webshopCustomerPageUrl);
        System.out.println("- force_url_forward: " + forceForwards);
        
        // The same properties file also carries the log4j settings, so logging is configured here,
        // after the URLs are read.
        PropertyConfigurator.configure(props);
        System.out.println("- naplozas inicializalva.");
                
        System.out.println("Shop Servlet inicializva. ");
    }

    public void destroy(ServletConfig config) throws ServletException {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * This is the last-resort handler. The default failure URL is used unformatted, since params
     * is null, and the per-posId override is not consulted.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            process(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            doForward(webshopFailedAnswerPageUrl, null, request, response);
        }
    }
    
    public abstract void process(HttpServletRequest request, HttpServletResponse response) 
        throws Exception;

    /**
     * Synchronized so that two requests cannot create separate stubs for the same posId. A stub is
     * cached only after creation and initWebshopSoapBinding have both succeeded, so a failure is
     * retried on the next request.
     */
    protected synchronized OTPWebShopQuerySoapBindingStub getWebshopSoapBinding(String posId) throws WebShopTransactionException {

        if (webshopclientMap.containsKey(posId)) {
            return (OTPWebShopQuerySoapBindingStub)webshopclientMap.get(posId);
        }

        String webshopClientUrl = getWebshopClientUrl(posId);

        if (webshopClientUrl == null)
            throw new WebShopTransactionException("*** Nem hatarozhato meg a WebShop SOAP szerver elerese a " + posId + " posId-hez!");

        try {
            OTPWebShopQuerySoapBindingStub webshopclient = 
                    new OTPWebShopQuerySoapBindingStub(new URL(webshopClientUrl), null);
            initWebshopSoapBinding(webshopclient, posId);
            
            webshopclientMap.put(posId, webshopclient);
            return webshopclient;
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebShopTransactionException(e.getMessage());
        }
    }
    
    /**
     * Subclass hook, called once per new stub before it is cached.
     */
    protected void initWebshopSoapBinding(OTPWebShopQuerySoapBindingStub webshopclient, String posId) {
        // default is... nothing
    }
    
    public void doForward(String url, Object[] params, HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {
        doForward(url, params, forceForwards, request, response);
    }

    /**
     * With forward true the URL must be a context-relative path for the RequestDispatcher; with
     * false it goes to sendRedirect.
     */
    public void doForward(String url, Object[] params, boolean forward, HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {

        // A null params array skips MessageFormat, so the URL is used literally; with params, {0},
        // {1} and so on are replaced.
        String targetUrl = params == null ? url : MessageFormat.format(url, params);

        if (forward) {
            RequestDispatcher dispatcher = request.getSession().getServletContext().getRequestDispatcher(targetUrl);
            dispatcher.forward(request, response);
        } else {
            response.sendRedirect(targetUrl);
        }
    }

    public String getServletInfo() {
        return "Simple WebShop Servlet";
    }

    /**
     * Example: with posId "P1" the key "webshopclient_url_P1" wins if it is set; otherwise the
     * unsuffixed webshopclient_url default is returned.
     */
    protected String getWebshopClientUrl(String posId) {
        return props.getProperty("webshopclient_url_" + posId, webshopClientUrl);
    }
    
    protected String getWebshopFailedAnswerPageUrl(String posId) {
        return props.getProperty("webshop_failed_answerpage_url_" + posId, webshopFailedAnswerPageUrl);
    }

    protected String getWebshopSuccessAnswerPageUrl(String posId) {
        return props.getProperty("webshop_success_answerpage_url_" + posId, webshopSuccessAnswerPageUrl);
    }

    protected String getWebshopCancelledAnswerPageUrl(String posId) {
        return props.getProperty("webshop_cancelled_answerpage_url_" + posId, webshopCancelledAnswerPageUrl);
    }

    /**
     * The per-posId key overrides in both directions: a present value other than TRUE yields false
     * even when the default is true.
     */
    protected boolean getAppendTranDataToBackUrl(String posId) {
        String appendTranDataToBackUrlStr = props.getProperty("append_trandata_to_backurl_" + posId);
        return appendTranDataToBackUrlStr == null ? appendTranDataToBackUrl : "TRUE".equalsIgnoreCase(appendTranDataToBackUrlStr);
    }
    
    /**
     * Extends RemoteException so that the RemoteException throws clauses already cover it; callers
     * catch it first to tell a business rejection apart from other errors.
     */
    public static class WebShopTransactionException extends RemoteException {
        public WebShopTransactionException(String message) {
            super(message);
        }
    }
}
