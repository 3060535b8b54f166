/*
 * Handles a direct card payment, where the card data arrives in the request and is sent in a
 * single SOAP call. process reads the request parameters and, if no transaction id was given,
 * fetches one from the server. It then calls ketszereplosFizetes and forwards or redirects the
 * browser to the success or failure page for the posId. ketszereplosFizetes accepts only a
 * non-null answer whose code is SIKER. Any other outcome becomes an exception, so process has just
 * two exits: the success URL with the authorization code, or the failure URL with the reason.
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
 * Shares the cached per-posId SOAP stubs, the property-driven URLs and the forward/redirect choice
 * with SimpleShop; only the payment flow and the logging category are specific to it.
 */
public class KetszereplosShop extends SimpleShop {

    /**
     * The classpath resource that SimpleShop.init loads for this servlet; it supplies the URLs and
     * the log4j settings.
     */
    private static final String RESOURCE_BUNDLE = "ketszereplosshop.properties"; 

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Set after super.init, which has already handed the same properties to
        // PropertyConfigurator, so the category is created with log4j configured.
        this.category = Category.getInstance("KetszereplosShop");
    }

    /**
     * Runs once per posId, when SimpleShop creates and caches a new stub, so every stub logs under
     * this servlet's category.
     */
    protected void initWebshopSoapBinding(OTPWebShopQuerySoapBindingStub webshopclient, String posId) {
        webshopclient.setCategory(this.category);
    }

    public String getPropertyFileName() {
        return RESOURCE_BUNDLE;
    }

    /**
     * Every parameter is read raw and may be null; only the transaction id and the two-step flag
     * get special handling before the call.
     */
    public void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String posId = null;
        String tranzakcioAzonosito = null;

        try {

            posId = getStringRequestAttribute(request, "posId");
            tranzakcioAzonosito = getStringRequestAttribute(request, "tranzakcioAzonosito");
            String osszeg = getStringRequestAttribute(request, "osszeg");
            String devizanem = getStringRequestAttribute(request, "devizanem");
            String nyelvkod = getStringRequestAttribute(request, "nyelvkod");
            String regisztraltUgyfelId = getStringRequestAttribute(request, "regisztraltUgyfelId");
            String kartyaszam = getStringRequestAttribute(request, "kartyaszam");
            String cvc2Cvv2 = getStringRequestAttribute(request, "cvc2Cvv2");
            String kartyaLejarat = getStringRequestAttribute(request, "kartyaLejarat");
            String vevoNev = getStringRequestAttribute(request, "vevoNev");
            String vevoPostaCim = getStringRequestAttribute(request, "vevoPostaCim");
            String vevoIPCim = getStringRequestAttribute(request, "vevoIPCim");
            String ertesitoMail = getStringRequestAttribute(request, "ertesitoMail");
            String ertesitoTel = getStringRequestAttribute(request, "ertesitoTel");
            String zsebAzonosito = getStringRequestAttribute(request, "zsebAzonosito");
            // The flag is three-state: a missing or blank parameter gives null, "on" or "true"
            // (any case) gives TRUE, and any other text, e.g. "no", gives FALSE.
            // ketszereplosFizetes uses the null case to pick the overload that sends no flag.
            Boolean ketlepcsosFizetes = 
                getTrimmedStringRequestAttribute(request, "ketlepcsosFizetes") != null ?
                    new Boolean(getBooleanRequestAttribute(request, "ketlepcsosFizetes")) : null;
                    
            String kereskedoiKozlemeny = getStringRequestAttribute(request, "kereskedoiKozlemeny");

            // An empty or whitespace-only id, e.g. "  ", costs an extra server round trip; if that
            // generation fails, the exception takes the failure path below.
            if (tranzakcioAzonosito == null || tranzakcioAzonosito.trim().length() == 0)
                tranzakcioAzonosito = tranzakcioAzonositoGeneralas(posId);
            
            // elindul a kerdes az OTP szervereknek
            System.out.println("Ketszereplos fizetes keres kuldes: " + tranzakcioAzonosito);
            
            // Returns only on a SIKER answer, so the success forward can follow directly. The
            // success URL is a MessageFormat pattern, and its {0}, {1} and {2} receive the
            // URL-encoded posId, transaction id and authorization code, with a null code sent as
            // an empty string.
            WebShopFizetesValasz eredmeny = ketszereplosFizetes(posId, tranzakcioAzonosito, osszeg, devizanem, nyelvkod,
                    regisztraltUgyfelId, kartyaszam, cvc2Cvv2, kartyaLejarat, vevoNev, vevoPostaCim, vevoIPCim,
                    ertesitoMail, ertesitoTel, ketlepcsosFizetes, kereskedoiKozlemeny, zsebAzonosito);

            // SIKERES TRANZAKCIO            
            String authKod = eredmeny.getAuthorizaciosKod();

            // bongeszo atiranyitas a webaruhaz valasz oldalanak cimere
            doForward(getWebshopSuccessAnswerPageUrl(posId), new Object[] { 
                    URLEncoder.encode(posId, request.getCharacterEncoding()), 
                    URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                    URLEncoder.encode(authKod != null ? authKod : "", request.getCharacterEncoding()) },
                    request, response);

        } catch (WebShopTransactionException e) {

            // bongeszo atiranyitas a webaruhaz valasz oldalanak cimere, hiba eseten
            // url parameter az elutasitas oka
            doForward(getWebshopFailedAnswerPageUrl(posId), new Object[] {
                    URLEncoder.encode(posId, request.getCharacterEncoding()),
                    URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                    URLEncoder.encode(e.getMessage() != null ? e.getMessage() : "", request.getCharacterEncoding()) }, request, response);

        } catch (Exception e) {
            // Reached by errors other than a rejected payment. Their message falls back to
            // toString(), so the failure page always gets some reason text, whereas a
            // WebShopTransactionException passes its message, usually the response code.
            e.printStackTrace();
            // bongeszo atiranyitas a webaruhaz valasz oldalanak cimere, hiba eseten
            // url parameter az elutasitas oka
            doForward(getWebshopFailedAnswerPageUrl(posId), new Object[] {
                    URLEncoder.encode(posId, request.getCharacterEncoding()),
                    URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                    URLEncoder.encode(e.getMessage() != null ? e.getMessage() : e.toString(), request.getCharacterEncoding()) }, request, response);
        }
    }

    /**
     * Returns only a response whose code is SIKER. A null response or any other code is thrown as
     * WebShopTransactionException, and transport problems surface as RemoteException.
     */
    public WebShopFizetesValasz ketszereplosFizetes(String posId, String azonosito, String osszeg, String devizanem,
            String nyelvkod, String regisztraltUgyfelId, String kartyaszam, String cvc2Cvv2, String kartyaLejarat,
            String vevoNev, String vevoPostaCim, String vevoIPCim, String ertesitoMail, String ertesitoTel,
            Boolean ketlepcsosFizetes, String kereskedoiKozlemeny, String zsebAzonosito) throws RemoteException,
            WebShopTransactionException {

        WebShopFizetesValasz eredmeny = null;
        
        // elindul a kerdes az OTP szervereknek
        if (ketlepcsosFizetes == null) {
            // No flag from the caller, so the overload without the two-step argument is used and
            // the server decides the default.
            eredmeny =
                getWebshopSoapBinding(posId).fizetesiTranzakcioKetszereplos(posId, azonosito, osszeg, devizanem, nyelvkod, regisztraltUgyfelId,
                    kartyaszam, cvc2Cvv2, kartyaLejarat, vevoNev, vevoPostaCim, vevoIPCim, ertesitoMail, ertesitoTel,
                    kereskedoiKozlemeny, zsebAzonosito);
        } else {
            // An explicit TRUE or FALSE is passed through as a primitive to the overload that
            // takes the two-step argument.
            eredmeny =
                getWebshopSoapBinding(posId).fizetesiTranzakcioKetszereplos(posId, azonosito, osszeg, devizanem, nyelvkod, regisztraltUgyfelId,
                    kartyaszam, cvc2Cvv2, kartyaLejarat, vevoNev, vevoPostaCim, vevoIPCim, ertesitoMail, ertesitoTel,
                    ketlepcsosFizetes.booleanValue(), kereskedoiKozlemeny, zsebAzonosito);
        }

        // processFizetesAdatok throws for any code other than SIKER, so returning here means
        // success.
        if (eredmeny != null) {
            System.out.println("Ketszereplos fizetes befejezve: " + eredmeny.getValaszKod());
            processFizetesAdatok(eredmeny); // hiba esetén kivételt dobunk

            return eredmeny;
        }

        System.out.println("Ketszereplos fizetes befejezve...");
        // The null-response case; the message becomes the reason text on the failure page.
        throw new WebShopTransactionException("Nem várt hiba az eredmény feldolgozásakor.");
    }
    
    private void processFizetesAdatok(WebShopFizetesValasz eredmeny) throws WebShopTransactionException {

        // The check is exact and case-sensitive: "siker" or a null code counts as a failure.
        if (eredmeny != null && "SIKER".equals(eredmeny.getValaszKod())) {
            // TRANZAKCIO SIKERE
            System.out.println("Authorizációs kód: " + eredmeny.getAuthorizaciosKod());
        } else {
            // The response code itself becomes the exception message, and process passes it on to
            // the failure URL.
            throw new WebShopTransactionException(eredmeny == null ? "<Ismeretlen hiba>" : eredmeny
                    .getValaszKod());
        }

    }

}
