/*
 * Servlet that closes a ketlepcsos transaction for a POS by calling fizetesiTranzakcioLezaras on
 * the webshop stub. process reads posId, tranzakcioAzonosito, osszeg and the jovahagyo flag, then
 * fizetesLezaras makes the call. processLezarasAdatok throws a WebShopTransactionException for any
 * answer code other than SIKER, so reaching the success page means the service answered SIKER. The
 * success page receives both identifiers and the authorization code. The failure page receives
 * both identifiers and the answer code or exception message, all URL-encoded in the request's
 * character encoding.
 */
package hu.zalrenex.otp.webshop.servlets;

import hu.zalrenex.otp.webshop.webshopclient.OTPWebShopQuerySoapBindingStub;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesValasz;

import java.io.IOException;
import java.net.URLEncoder;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Kétlépcsős tranzakciók lezárása 
 */
public class KetlepcsosFizetesLezaras extends SimpleShop {

    /** Erőforrás paraméterek betöltéséhez használt erőforrás prefix. */
    public static final String RESOURCE_BUNDLE = "ketlepcsoslezaras.properties";

    /*
     * @see hu.zalrenex.otp.webshop.servlets.SimpleShop#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Logs under FizetesLezaras; initWebshopSoapBinding attaches this category to each stub.
        category = Category.getInstance("FizetesLezaras");
    }
    
    protected void initWebshopSoapBinding(OTPWebShopQuerySoapBindingStub webshopclient, String posId) {
        webshopclient.setCategory(category);
    }
    
    /*
     * @see SimpleShop#getPropertyFileName()
     */
    public String getPropertyFileName() {
        return RESOURCE_BUNDLE;
    }

    /*
     * @see hu.zalrenex.otp.webshop.servlets.SimpleShop#process(HttpServletRequest, HttpServletResponse)
     */
    public void process(HttpServletRequest request,
                           HttpServletResponse response)
    throws ServletException, IOException {
        // Declared before the try so both catch blocks can put the identifiers into the failure
        // URL.
        String posId = null;
        String tranzakcioAzonosito = null;
        String osszeg = null;
        boolean jovahagyo = false;
        try{
            // Paraméterek lekérése
            posId = getStringRequestAttribute(request, "posId");
            tranzakcioAzonosito = getStringRequestAttribute(request, "tranzakcioAzonosito");
            osszeg = getStringRequestAttribute(request, "osszeg");
            jovahagyo = getBooleanRequestAttribute(request, "jovahagyo");
            
            // Kétlépcsős fizetés lezárása
            System.out.println("Ketlepcsos fizetes lezaras keres kuldes: " + tranzakcioAzonosito); //$NON-NLS-1$
            final WebShopFizetesValasz eredmeny = fizetesLezaras(posId, tranzakcioAzonosito, jovahagyo, osszeg);
            String authKod = eredmeny.getAuthorizaciosKod();
            // A null authorization code is replaced by an empty string so the third success-page
            // argument can still be encoded.
            if (authKod == null) authKod = "";
            // Eredmény megjelenítés a sikerüzenetet megjelenítő JSP-n
            doForward(getWebshopSuccessAnswerPageUrl(posId), 
                    new Object[] {URLEncoder.encode(posId, request.getCharacterEncoding()),
                                  URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                                  URLEncoder.encode(authKod, request.getCharacterEncoding())},
                    request, response);
        } catch (WebShopTransactionException e) {
            // Carries the answer code, or an empty message when there was no answer, to the
            // failure page without printing a stack trace.
            doForward(getWebshopFailedAnswerPageUrl(posId),
                    new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                   URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()), 
                                   URLEncoder.encode(e.getMessage() != null ? e.getMessage() : "", request.getCharacterEncoding()) },
                    request, response);
        } catch (Exception e) {
            // Other failures, such as a RemoteException, are printed, and their message or
            // toString becomes the third argument.
            e.printStackTrace();
            doForward(getWebshopFailedAnswerPageUrl(posId),
                    new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                   URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                                   URLEncoder.encode(e.getMessage() != null ? e.getMessage() : e.toString(), request.getCharacterEncoding()) },
                    request, response);
        }
    }

    public WebShopFizetesValasz fizetesLezaras(String posId, String azonosito, boolean jovahagyo, String osszeg)
    throws RemoteException, WebShopTransactionException{
        // Sends jovahagyo and osszeg with the identifiers; a null answer becomes an exception with
        // an empty message, so process never gets null back.
        final WebShopFizetesValasz eredmeny = getWebshopSoapBinding(posId).fizetesiTranzakcioLezaras(posId, azonosito, jovahagyo, osszeg);
        if (eredmeny != null) {
            System.out.println("Ketlepcsos fizetes lezaras befejezve: " + eredmeny.getValaszKod()); //$NON-NLS-1$
            processLezarasAdatok(eredmeny);
            return eredmeny;
        } else {
            System.out.println("Ketlepcsos fizetes lezaras befejezve..."); //$NON-NLS-1$
            throw new WebShopTransactionException("");
        }
    }

    private void processLezarasAdatok(WebShopFizetesValasz eredmeny)
            throws WebShopTransactionException {
        // Reached only from fizetesLezaras with a non-null answer; any code other than SIKER, e.g.
        // "X", becomes the exception message and arrives on the failure page as its third
        // argument.
        if (eredmeny == null || !"SIKER".equals(eredmeny.getValaszKod())) {
            throw new WebShopTransactionException(eredmeny.getValaszKod());
        }
        System.out.println("Authorizációs kód: " + eredmeny.getAuthorizaciosKod());
    }
    
}
