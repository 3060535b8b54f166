/*
 * Servlet that starts a payment and later handles the request arriving on its backURL. On a first
 * request, process reads the payment fields, takes or generates a tranzakcioAzonosito and builds
 * the backURL. It then starts a thread that makes the fizetesiTranzakcio call, while the request
 * is forwarded straight away to webshopCustomerPageUrl. A request carrying fizetesValasz goes
 * instead to processDirectedToBackUrl. That method queries the transaction state and picks the
 * success, cancelled or failure page from the POS answer code. The two steps share nothing in
 * memory; the second step depends on posId and tranzakcioAzonosito arriving again as request
 * fields.
 */
package hu.zalrenex.otp.webshop.servlets;

import hu.zalrenex.otp.webshop.webshopclient.OTPWebShopQuerySoapBindingStub;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesAdatok;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesAdatokLista;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class HaromszereplosShop extends SimpleShop {

    /** Erőforrás paraméterek betöltéséhez használt erőforrás prefix. */
    private static final String RESOURCE_BUNDLE = "haromszereplosshop.properties";
    
    /**
     * POS answer codes that processDirectedToBackUrl treats as a paid transaction; membership is
     * an exact string match, so "0" or a code with a trailing space does not count.
     */
    private static final List successPosResponseCodes = 
        Arrays.asList(new String[] {"000", "00", "001", "002", "003", "004", "005", "006", "007", "008", "009", "010"});
    
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        category = Category.getInstance("HaromszereplosShop");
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
        // Only the presence of fizetesValasz is checked, not its value, and it is read with
        // getParameter, while all other fields go through getStringRequestAttribute.
        if (request.getParameter("fizetesValasz") != null) {
            // A backURL-re visszairányított vevő kérésének feldolgozása
            processDirectedToBackUrl(request, response);
        } else {
            // Kept outside the try so the catch block can put the POS and transaction identifiers
            // into the failure URL; each holds whatever was set before the failure.
            String tranzAzon = null;
            String vposId = null;
            try{
                // Paraméterek lekérése
                final String posId = getStringRequestAttribute(request, "posId");
                final String osszeg = getStringRequestAttribute(request, "osszeg");
                final String devizanem = getStringRequestAttribute(request, "devizanem");
                final String nyelvkod = getStringRequestAttribute(request, "nyelvkod");
                final boolean nevKell = getBooleanRequestAttribute(request, "nevKell");
                final boolean orszagKell = getBooleanRequestAttribute(request, "orszagKell");
                final boolean megyeKell = getBooleanRequestAttribute(request, "megyeKell");
                final boolean telepulesKell = getBooleanRequestAttribute(request, "telepulesKell");
                final boolean iranyitoszamKell = getBooleanRequestAttribute(request, "iranyitoszamKell");
                final boolean utcaHazszamKell = getBooleanRequestAttribute(request, "utcaHazszamKell");
                final boolean mailCimKell = getBooleanRequestAttribute(request, "mailCimKell");
                final boolean kozlemenyKell = getBooleanRequestAttribute(request, "kozlemenyKell");
                final boolean vevoVisszaigazolasKell = getBooleanRequestAttribute(request, "vevoVisszaigazolasKell");
                final boolean ugyfelRegisztracioKell = getBooleanRequestAttribute(request, "ugyfelRegisztracioKell");
                final String regisztraltUgyfelId = getStringRequestAttribute(request, "regisztraltUgyfelId");
                final String shopMegjegyzes = getStringRequestAttribute(request, "shopMegjegyzes");
                final String kereskedoiKozlemeny = getStringRequestAttribute(request, "kereskedoiKozlemeny");
                final String zsebAzonosito = getStringRequestAttribute(request, "zsebAzonosito");
                final boolean aszinkronFizetes = getBooleanRequestAttribute(request, "aszinkronFizetes");
                // Three states: null when getTrimmedStringRequestAttribute finds no
                // ketlepcsosFizetes field, which selects the stub overload without that argument;
                // otherwise the boolean read from the field is passed on.
                final Boolean ketlepcsosFizetes = 
                    getTrimmedStringRequestAttribute(request, "ketlepcsosFizetes") != null
                        ? new Boolean(getBooleanRequestAttribute(request, "ketlepcsosFizetes"))
                        : null;
                vposId = posId;
                tranzAzon = getStringRequestAttribute(request, "tranzakcioAzonosito");
                // A missing or blank tranzakcioAzonosito, e.g. "  ", is replaced by one from
                // tranzakcioAzonositoGeneralas for the POS. The final copy below is what the
                // thread and the forward both use.
                if (tranzAzon == null || tranzAzon.trim().length() == 0) {
                    tranzAzon = tranzakcioAzonositoGeneralas(posId);
                }
                final String tranzakcioAzonosito = tranzAzon;
                final String requestBackURL = getStringRequestAttribute(request, "backURL");
                final String backURL;
                // Without a backURL field, the service receives null as backURL.
                if (requestBackURL == null) {
                    backURL = null; 
                } else {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(requestBackURL);
                    // When getAppendTranDataToBackUrl is true for the POS, the three fields that
                    // processDirectedToBackUrl later reads are appended after ? or &. For example,
                    // /back?x=1 becomes
                    // /back?x=1&fizetesValasz=true&posId=P&tranzakcioAzonosito=T. The values are
                    // encoded in the request's character encoding.
                    if (getAppendTranDataToBackUrl(posId)) {
                        sb.append(requestBackURL.indexOf("?") == -1 ? '?' : '&');
                        sb.append("fizetesValasz").append('=').append("true");
                        sb.append('&').append("posId").append('=').append(URLEncoder.encode(posId, request.getCharacterEncoding()));
                        sb.append('&').append("tranzakcioAzonosito").append('=').append(URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()));
                    }
                    backURL = sb.toString();
                }
                
                // Háromszereplős fizetési kérelem kiküldése
                class SimpleShopTransaction extends Thread {
                    
                    /**
                     * Runs on its own thread, possibly after process has returned, so it uses only
                     * the final locals captured above and never the request or response. Any
                     * exception from the stub is printed and leaves eredmeny null. The outcome
                     * only reaches standard output through processFizetesAdatok.
                     */
                    public void run() {
                        System.out.println("Haromszereplos fizetes keres kuldes: " + tranzakcioAzonosito); //$NON-NLS-1$
                        WebShopFizetesAdatokLista eredmeny = null;
                        try{
                            // Two fizetesiTranzakcio overloads; the longer one adds
                            // ketlepcsosFizetes between backURL and kereskedoiKozlemeny.
                            if (ketlepcsosFizetes == null) {
                                eredmeny = getWebshopSoapBinding(posId).fizetesiTranzakcio(posId, tranzakcioAzonosito, osszeg, devizanem, nyelvkod, nevKell, orszagKell, megyeKell, telepulesKell, iranyitoszamKell, utcaHazszamKell, mailCimKell, kozlemenyKell, vevoVisszaigazolasKell, ugyfelRegisztracioKell, regisztraltUgyfelId, shopMegjegyzes, backURL, kereskedoiKozlemeny, zsebAzonosito, aszinkronFizetes);
                            } else {
                                eredmeny = getWebshopSoapBinding(posId).fizetesiTranzakcio(posId, tranzakcioAzonosito, osszeg, devizanem, nyelvkod, nevKell, orszagKell, megyeKell, telepulesKell, iranyitoszamKell, utcaHazszamKell, mailCimKell, kozlemenyKell, vevoVisszaigazolasKell, ugyfelRegisztracioKell, regisztraltUgyfelId, shopMegjegyzes, backURL, ketlepcsosFizetes.booleanValue(), kereskedoiKozlemeny, zsebAzonosito, aszinkronFizetes);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (eredmeny != null) {
                            System.out.println("Haromszereplos fizetes befejezve: " + eredmeny.getValaszKod()); //$NON-NLS-1$
                            processFizetesAdatok(eredmeny);
                        } else {
                            System.out.println("Haromszereplos fizetes befejezve..."); //$NON-NLS-1$
                        }
                    }
                    
                }
                // Started before the forward, so the customer page is shown without waiting for
                // the remote call; no reference to the thread is kept.
                Thread thread = new SimpleShopTransaction();
                thread.start();
                // The customer page receives posId, tranzakcioAzonosito and nyelvkod, URL-encoded
                // in the request's character encoding.
                doForward(webshopCustomerPageUrl, 
                        new Object[] {URLEncoder.encode(posId, request.getCharacterEncoding()),
                                URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                                URLEncoder.encode(nyelvkod, request.getCharacterEncoding())}, 
                                request, response);
            } catch (Exception e) {
                // Only failures before or during the thread start and the forward land here, since
                // errors inside the thread never propagate back.
                e.printStackTrace();
                doForward(getWebshopFailedAnswerPageUrl(vposId), 
                        new Object[] {URLEncoder.encode(vposId, request.getCharacterEncoding()),
                                  URLEncoder.encode(tranzAzon, request.getCharacterEncoding()),
                                  URLEncoder.encode(e.getMessage() != null ? e.getMessage() : e.toString(), request.getCharacterEncoding())},
                        request, response);
            }
        }
    }

    private void processFizetesAdatok(WebShopFizetesAdatokLista eredmeny) {
        // Only logs: a null answer or a code other than SIKER is ignored; otherwise the
        // authorization code of the first WebShopFizetesAdatok entry is printed.
        if (eredmeny == null || !"SIKER".equals(eredmeny.getValaszKod())) {
            return;
        }
        WebShopFizetesAdatok tranzAdatok = eredmeny.getWebShopFizetesAdatok()[0];
        System.out.println("Authorizációs kód: " + tranzAdatok.getAutorizaciosKod());
    }
    
    public void processDirectedToBackUrl(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        String posId = null;
        String tranzakcioAzonosito = null; 
        try {
            // The record limit, both period bounds and the state are sent as null, so only posId
            // and tranzakcioAzonosito select the transaction.
            posId = getStringRequestAttribute(request, "posId");
            tranzakcioAzonosito = getStringRequestAttribute(request, "tranzakcioAzonosito");

            System.out.println("Fizetes tranzakcio adat lekerdezes: " + tranzakcioAzonosito); //$NON-NLS-1$
            
            WebShopFizetesAdatok tranzAdatok = null;
            final WebShopFizetesAdatokLista eredmeny = getWebshopSoapBinding(posId).tranzakcioStatuszLekerdezes(posId, tranzakcioAzonosito, null, null, null, null);
            if (eredmeny != null) {
                // Only a SIKER answer yields data, and only its first entry is examined. A null
                // answer or any other code leaves tranzAdatok null, which ends on the failure page
                // with just the two identifiers.
                if ("SIKER".equals(eredmeny.getValaszKod())) {
                    tranzAdatok = eredmeny.getWebShopFizetesAdatok()[0];
                }
            } else {
                System.out.println("Fizetes tranzakcio adat lekerdezes befejezve..."); //$NON-NLS-1$
            }
            
            if (tranzAdatok != null) {
                final String responseCode = tranzAdatok.getPosValaszkod();
                // Branches are tried in order: a listed POS code, then a registration with osszeg
                // exactly "0", then VISSZAUTASITOTTFIZETES, then anything else. So code "005"
                // reaches the success page with the authorization code, even on a registration.
                if (successPosResponseCodes.contains(responseCode)) {
                    System.out.println("Fizetes tranzakcio adat lekerdezes befejezve: " + eredmeny.getValaszKod() + " / " + tranzAdatok.getAutorizaciosKod());
                    doForward(getWebshopSuccessAnswerPageUrl(posId),
                            new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                           URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                                           URLEncoder.encode(tranzAdatok.getAutorizaciosKod(), request.getCharacterEncoding()) },
                            request, response);
                } else if (tranzAdatok.isUgyfelRegisztracioKell() && "0".equals(tranzAdatok.getOsszeg())) {    // Sikeres bankkártya regisztráció
                    // A code outside the list still counts as success when ugyfelRegisztracioKell
                    // is set and osszeg is "0"; the third page argument is then an empty string.
                    System.out.println("Ugyfel regisztracio befejezve: " + eredmeny.getValaszKod()); //$NON-NLS-1$
                    doForward(getWebshopSuccessAnswerPageUrl(posId),
                            new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                           URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                                           "" },
                            request, response);
                } else if ("VISSZAUTASITOTTFIZETES".equals(responseCode)) {
                    System.out.println("Fizetes tranzakcio adat lekerdezes befejezve: " + eredmeny.getValaszKod()); //$NON-NLS-1$
                    // The cancelled page takes only posId and tranzakcioAzonosito.
                    doForward(getWebshopCancelledAnswerPageUrl(posId),
                            new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                           URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()) },
                            request, response);
                } else {
                    System.out.println("Fizetes tranzakcio adat lekerdezes befejezve: " + eredmeny.getValaszKod() + " / " + responseCode); //$NON-NLS-1$
                    // Any other POS code is passed, encoded, as the third argument of the failure
                    // page.
                    doForward(getWebshopFailedAnswerPageUrl(posId),
                            new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                           URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()),
                                           URLEncoder.encode(responseCode, request.getCharacterEncoding()) },
                            request, response);
                }
            } else {
                doForward(getWebshopFailedAnswerPageUrl(posId),
                        new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()) },
                                request, response);
            }
        } catch (Exception e) {
            // A failure in the query or while forwarding is printed and sent to the failure page
            // with the two identifiers only.
            e.printStackTrace();
            doForward(getWebshopFailedAnswerPageUrl(posId),
                    new Object[] { URLEncoder.encode(posId, request.getCharacterEncoding()),
                                   URLEncoder.encode(tranzakcioAzonosito, request.getCharacterEncoding()) },
                    request, response);
        }
    }

}
