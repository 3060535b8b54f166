/*
 * Servlet that queries a POS's payment transactions through the stub's tranzakcioStatuszLekerdezes
 * and always ends on /shoptranzakciok.jsp. process reads posId, tranzakcioAzonosito, maxRekordSzam
 * and tranzakcioAllapot. It builds the two period bounds from separate ev, honap, nap, ora and
 * perc fields, each zero-padded by lpad. A bound is sent only when its own checkbox field equals
 * "true"; otherwise it is null. The JSP finds either the answer under tranzakcioAdatok or the
 * thrown exception under exception.
 */
package hu.zalrenex.otp.webshop.servlets;

import hu.zalrenex.otp.webshop.webshopclient.OTPWebShopQuerySoapBindingStub;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesAdatokLista;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Fizetés tranzakciók lekérdezése servlet.
 */
public class FizetesTranzakciok extends SimpleShop {

    /** Erőforrás paraméterek betöltéséhez használt erőforrás prefix. */
    private static final String RESOURCE_BUNDLE = "shoptranzakciok.properties";

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Logs under ShopTranzakciok; initWebshopSoapBinding attaches this category to each stub.
        category = Category.getInstance("ShopTranzakciok");
    }

    @Override
    protected void initWebshopSoapBinding(OTPWebShopQuerySoapBindingStub webshopclient, String posId) {
        webshopclient.setCategory(category);
    }

    /*
     * @see SimpleShop#getPropertyFileName()
     */
    @Override
    public String getPropertyFileName() {
        return RESOURCE_BUNDLE;
    }

    /**
     * Adott számérték szöveges represzentációjának kipótlása eleinte rögzített karakterekkel.
     * @param input a kipótlandó szöveg
     * @param minLength az eredmény minimális hossza
     * @param padChar a kipótláshoz használt karakter
     * @return a balról kipótolt szöveg
     */
    public synchronized String lpad(String input, int minLength, char padChar) {
        // Inserts padChar at the front once for each position the input falls short of minLength.
        // The loop runs minLength + 1 times, but only the first minLength - length passes insert.
        // Example: lpad("7", 2, '0') inserts one '0' and gives "07". Input already at or over
        // minLength, such as "123" with 2, or a minLength of zero or less, comes back unchanged. A
        // null input makes the StringBuffer constructor throw NullPointerException.
        StringBuffer str = new StringBuffer(input);
        int strLength = str.length();
        if (minLength > 0 && minLength > strLength) {
            for (int i = 0; i <= minLength; i++){
                if (i < minLength - strLength) {
                    str.insert(0,padChar);
                }
            }
        }
        return str.toString();
    }
    
    /*
     * @see hu.zalrenex.otp.webshop.servlets.SimpleShop#process(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void process(HttpServletRequest request,
                           HttpServletResponse response)
    throws ServletException, IOException {
        String posId = null;
        String tranzakcioAzonosito = null;
        try{
            // Paraméterek lekérése
            posId = getStringRequestAttribute(request, "posId");
            tranzakcioAzonosito = getStringRequestAttribute(request, "tranzakcioAzonosito");
            final String maxRekordSzam = getStringRequestAttribute(request, "maxRekordSzam");
            // Each bound is text in the form year.month.day hour:minute:second; e.g. ev 5, honap
            // 3, nap 9, ora 8, perc 4 gives 0005.03.09 08:04:00. The start uses second 00 and the
            // end uses 59, so the whole last minute falls inside the period.
            String idoszakEleje = 
                    lpad(getStringRequestAttribute(request, "idoszakEleje" + ".ev"),4,'0') + '.' +
                                       lpad(getStringRequestAttribute(request, "idoszakEleje" + ".honap"),2,'0') + '.' +
                                       lpad(getStringRequestAttribute(request, "idoszakEleje" + ".nap"),2,'0') + ' ' +
                                       lpad(getStringRequestAttribute(request, "idoszakEleje" + ".ora"),2,'0') + ':' +
                                       lpad(getStringRequestAttribute(request, "idoszakEleje" + ".perc"),2,'0') + ':' +
                                       "00";
            String idoszakVege =  lpad(getStringRequestAttribute(request, "idoszakVege" + ".ev"),4,'0') + '.' +
                                     lpad(getStringRequestAttribute(request, "idoszakVege" + ".honap"),2,'0') + '.' +
                                     lpad(getStringRequestAttribute(request, "idoszakVege" + ".nap"),2,'0') + ' ' +
                                      lpad(getStringRequestAttribute(request, "idoszakVege" + ".ora"),2,'0') + ':' +
                                    lpad(getStringRequestAttribute(request, "idoszakVege" + ".perc"),2,'0') + ':' +
                                    "59";
            // Both strings are built first and dropped here when the idoszakEleje or idoszakVege
            // field itself is not exactly "true", so an unchecked bound reaches the service as
            // null.
            if (!"true".equals(getStringRequestAttribute(request, "idoszakEleje"))) {
                idoszakEleje = null;
            }
            if (!"true".equals(getStringRequestAttribute(request, "idoszakVege"))) {
                idoszakVege = null;
            }
            final String tranzakcioAllapot = getStringRequestAttribute(request, "tranzakcioAllapot");
            
            // Tranzakció lekérdezés
            System.out.println("Tranzakcio lekerdezes keres kuldes ");
            // maxRekordSzam and tranzakcioAllapot go to the service as the raw strings read from
            // the request.
            final WebShopFizetesAdatokLista eredmeny = getWebshopSoapBinding(posId).tranzakcioStatuszLekerdezes(posId, tranzakcioAzonosito, maxRekordSzam, idoszakEleje, idoszakVege, tranzakcioAllapot);
            request.setAttribute("tranzakcioAdatok", eredmeny);
        } catch (Exception e) {
            // Every failure, including one while building the period bounds, is kept as a request
            // attribute rather than rethrown.
            e.printStackTrace();
            request.setAttribute("exception", e);
        } finally {
            // In finally, so the JSP is reached on both paths; after a failure tranzakcioAdatok is
            // left unset.
            doForward("/shoptranzakciok.jsp", null, true, request, response);
        }
    }
}
