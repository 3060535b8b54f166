/*
 * Servlet that sends a fizetesJovairas call through the webshop SOAP stub for the posId,
 * tranzakcioAzonosito and osszeg read from the request, then forwards to a result page. process
 * reads the three values and calls fizetesJovairas, which makes the remote call.
 * processJovairasAdatok then turns a null answer, or any answer code other than SIKER, into a
 * WebShopTransactionException. A good answer is stored as the jovairasEredmeny request attribute
 * before forwarding to /jovairaseredmeny.jsp. Any exception instead forwards to the POS failure
 * page, with the inputs and a message URL-encoded in ISO-8859-2.
 */
package hu.zalrenex.otp.webshop.servlets;

import hu.zalrenex.otp.webshop.webshopclient.OTPWebShopQuerySoapBindingStub;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesJovairasValasz;

import java.io.IOException;
import java.net.URLEncoder;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class FizetesJovairas extends SimpleShop {

    /** Erőforrás paraméterek betöltéséhez használt erőforrás prefix. */
    private static final String RESOURCE_BUNDLE = "fizetesjovairas.properties";
    
    /** Szövegek kódolása. */
    private static final String CHARACTER_ENCODING = "ISO-8859-2";
    
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Replaces the category after super.init so this servlet logs under its own name;
        // initWebshopSoapBinding hands this same field to each stub.
        category = Category.getInstance("FizetesJovairas");
    }

    /**
     * Hook that receives the stub for a posId; posId is not used here, and only the log category
     * is attached.
     */
    protected void initWebshopSoapBinding(OTPWebShopQuerySoapBindingStub webshopclient, String posId) {
        webshopclient.setCategory(category);
    }
    
    /*
     * @see SimpleShop#getPropertyFileName()
     */
    public String getPropertyFileName() {
        return RESOURCE_BUNDLE;
    }

    public void process(HttpServletRequest request,
                           HttpServletResponse response)
    throws ServletException, IOException {
        // Declared before the try so both catch blocks can put the values read so far into the
        // failure URL.
        String posId = null;
        String tranzakcioAzonosito = null;
        String osszeg = null;
        try{
            /* Paraméterek lekérése */
            posId = getStringRequestAttribute(request, "posId");
            tranzakcioAzonosito = getStringRequestAttribute(request, "tranzakcioAzonosito");
            osszeg = getStringRequestAttribute(request, "osszeg");
            
            // Fizetés jóváírás
            System.out.println("Fizetes jovairas keres kuldes ");
            final WebShopFizetesJovairasValasz eredmeny = fizetesJovairas(posId, tranzakcioAzonosito, osszeg);
            
            // Eredmény beállítása kérés attribútumként
            request.setAttribute("jovairasEredmeny", eredmeny);
            
            // Továbbítás az eredményt megjelenítő JSP-re
            doForward("/jovairaseredmeny.jsp", null, true, request, response);
        } catch (WebShopTransactionException e) {
            // A WebShopTransactionException carries the answer code as its message, or an empty
            // message when there was no answer, so no stack trace is printed and that text becomes
            // the fourth argument.
            doForward(getWebshopFailedAnswerPageUrl(posId),
                    new Object[] { URLEncoder.encode(posId, CHARACTER_ENCODING),
                            URLEncoder.encode(tranzakcioAzonosito, CHARACTER_ENCODING),
                            URLEncoder.encode(osszeg, CHARACTER_ENCODING),
                            URLEncoder.encode(e.getMessage() != null ? e.getMessage() : "", CHARACTER_ENCODING)},
                    request, response);
        } catch (Exception e) {
            // Any other failure, such as a RemoteException from the stub, is printed, and its
            // message (or toString when the message is null) goes to the same failure page.
            e.printStackTrace();
            doForward(getWebshopFailedAnswerPageUrl(posId),
                    new Object[] {URLEncoder.encode(posId, CHARACTER_ENCODING),
                            URLEncoder.encode(tranzakcioAzonosito, CHARACTER_ENCODING),
                            URLEncoder.encode(osszeg, CHARACTER_ENCODING),
                            URLEncoder.encode(e.getMessage() != null ? e.getMessage() : e.toString(), CHARACTER_ENCODING)},
                    request, response);
        }
    }

    /**
     * Fizetés jóváírás meghívása.
     * 
     * @return fizetés jóváírási válasz.
     * 
     * @throws RemoteException ha a hívás közben protokoll, jogosultsági
     * vagy bármilyen más hiba történt.
     * @throws WebShopTransactionException ha a jóváírás nem sikerült.
     */
    public WebShopFizetesJovairasValasz fizetesJovairas(String posId, String tranzakcioAzonosito, String osszeg)
    throws RemoteException, WebShopTransactionException {
        WebShopFizetesJovairasValasz eredmeny = getWebshopSoapBinding(posId).fizetesJovairas(posId, tranzakcioAzonosito, osszeg);
        // A null answer is reported as a WebShopTransactionException with an empty message, so
        // callers never receive null from this method.
        if (eredmeny != null) {
            System.out.println("Fizetes jovairas befejezve: " + eredmeny.getValaszKod()); //$NON-NLS-1$
            processJovairasAdatok(eredmeny);
            return eredmeny;
        } else {
            System.out.println("Fizetes jovairas befejezve..."); //$NON-NLS-1$
            throw new WebShopTransactionException("");
        }
    }

    private void processJovairasAdatok(WebShopFizetesJovairasValasz eredmeny)
            throws WebShopTransactionException {
        // Reached only from fizetesJovairas with a non-null answer; any other code becomes the
        // exception message, e.g. code "X" arrives on the failure page as "X".
        if (eredmeny == null || !"SIKER".equals(eredmeny.getValaszKod())) {
            throw new WebShopTransactionException(eredmeny == null ? "" : eredmeny.getValaszKod());
        }
        System.out.println("Authorizációs kód: " + eredmeny.getAuthorizaciosKod()); //$NON-NLS-1$
    }

}
