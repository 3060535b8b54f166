package hu.zalrenex.otp.webshop.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesAdatok;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesAdatokLista;
import hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesJovairasValasz;
import hu.zalrenex.otp.webshop.webshopclient.WebShopKulcsAdatokLista;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import webshopstub.WebShopServer;

/**
 * The six servlets as the container calls them (init with their own settings file, then the
 * request), against the bank's WebShop stand-in on the port their settings name.
 */
public class WebShopServletsTest {

    private static final String CARD = "4111111111111111";
    private static final String SUCCESS = "/valasz.jsp?eredmeny=sikeres&";
    private static WebShopServer bank;
    private static SimpleShop ketszereplos, haromszereplos, lezaras, jovairas, tranzakciok, kulcs;

    @BeforeClass
    public static void start() throws Exception {
        bank = new WebShopServer(8090);
        ketszereplos = init(new KetszereplosShop());
        haromszereplos = init(new HaromszereplosShop());
        lezaras = init(new KetlepcsosFizetesLezaras());
        jovairas = init(new FizetesJovairas());
        tranzakciok = init(new FizetesTranzakciok());
        kulcs = init(new KulcsLekerdezes());
    }

    @AfterClass
    public static void stop() {
        bank.stop();
    }

    private static SimpleShop init(SimpleShop servlet) throws Exception {
        servlet.init(new MockServletConfig());
        return servlet;
    }

    private static MockHttpServletRequest request(String[] nevErtek) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
        request.setCharacterEncoding("ISO-8859-2");
        for (int i = 0; i < nevErtek.length; i += 2)
            request.addParameter(nevErtek[i], nevErtek[i + 1]);
        return request;
    }

    private static MockHttpServletResponse call(SimpleShop servlet, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doPost(request, response);
        return response;
    }

    private static String pay(String posId, String azonosito, String kartyaszam, String ketlepcsos) throws Exception {
        return call(ketszereplos, request(new String[] {"posId", posId, "tranzakcioAzonosito", azonosito, "osszeg",
                "1000", "devizanem", "HUF", "nyelvkod", "hu", "kartyaszam", kartyaszam, "cvc2Cvv2", "123",
                "kartyaLejarat", "1299", "ketlepcsosFizetes", ketlepcsos})).getRedirectedUrl();
    }

    @Test
    public void ketszereplosFizetes() throws Exception {
        String url = pay("02299991", "", CARD, "");
        assertTrue(url, url.matches("/valasz\\.jsp\\?eredmeny=sikeres&posId=02299991&tranzakcioAzonosito=\\d+"
                + "&authorizaciosKod=\\d{6}"));
    }

    @Test
    public void ketszereplosHibak() throws Exception {
        // declined card: the failed page with the reason
        assertEquals("/valasz.jsp?eredmeny=sikertelen&posId=02299991&tranzakcioAzonosito=D1&hiba=HIBASKARTYASZAM",
                pay("02299991", "D1", "4111111111111112", ""));
        // an id already used
        assertTrue(pay("02299991", "D1", CARD, "").endsWith("hiba=MARLETEZOAZONOSITO"));
        // per-posId override of the success page
        assertTrue(pay("02299992", "O1", CARD, "").startsWith("/valasz.jsp?eredmeny=sikeres&bolt=masodik&posId=02299992"));
    }

    @Test
    public void forwardOrRedirect() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ketszereplos.doForward("/valasz.jsp?posId={0}", new Object[] {"1"}, true, request(new String[0]), response);
        assertEquals("/valasz.jsp?posId=1", response.getForwardedUrl());
        // force_url_forward=false in the settings: the buyer is redirected
        response = new MockHttpServletResponse();
        ketszereplos.doForward("/valasz.jsp?posId={0}", new Object[] {"1"}, request(new String[0]), response);
        assertEquals("/valasz.jsp?posId=1", response.getRedirectedUrl());
    }

    @Test
    public void ketlepcsosLezaras() throws Exception {
        assertTrue(pay("02299993", "L1", CARD, "true").startsWith(SUCCESS));
        String url = call(lezaras, request(new String[] {"posId", "02299993", "tranzakcioAzonosito", "L1",
                "jovahagyo", "true", "osszeg", "800"})).getRedirectedUrl();
        assertTrue(url, url.matches("/valasz\\.jsp\\?eredmeny=sikeres&posId=02299993&tranzakcioAzonosito=L1"
                + "&authorizaciosKod=\\d{6}"));
        // closed once only, and an unknown transaction fails
        assertTrue(call(lezaras, request(new String[] {"posId", "02299993", "tranzakcioAzonosito", "L1",
                "jovahagyo", "false"})).getRedirectedUrl().endsWith("hiba=NEMLEZARHATO"));
        assertTrue(call(lezaras, request(new String[] {"posId", "02299993", "tranzakcioAzonosito", "NINCS",
                "jovahagyo", "true", "osszeg", "1"})).getRedirectedUrl().endsWith("hiba=NEMLETEZOTRANZAKCIO"));
    }

    @Test
    public void fizetesJovairas() throws Exception {
        pay("02299994", "J1", CARD, "");
        MockHttpServletRequest request = request(new String[] {"posId", "02299994", "tranzakcioAzonosito", "J1",
                "osszeg", "400"});
        assertEquals("/jovairaseredmeny.jsp", call(jovairas, request).getForwardedUrl());
        assertEquals("SIKER", ((WebShopFizetesJovairasValasz) request.getAttribute("jovairasEredmeny")).getValaszKod());
        // no more than what is left, and an unknown transaction fails
        assertEquals("/valasz.jsp?eredmeny=sikertelen&posId=02299994&tranzakcioAzonosito=J1&osszeg=700&hiba=HIBASOSSZEG",
                call(jovairas, request(new String[] {"posId", "02299994", "tranzakcioAzonosito", "J1", "osszeg",
                        "700"})).getRedirectedUrl());
        assertTrue(call(jovairas, request(new String[] {"posId", "02299994", "tranzakcioAzonosito", "NINCS", "osszeg",
                "1"})).getRedirectedUrl().endsWith("hiba=NEMLETEZOTRANZAKCIO"));
    }

    @Test
    public void fizetesTranzakciok() throws Exception {
        pay("02299995", "T1", CARD, "");
        pay("02299995", "T2", "4111111111111112", "");
        pay("02299995", "T3", CARD, "");
        int ev = Calendar.getInstance().get(Calendar.YEAR);
        MockHttpServletRequest request = request(new String[] {"posId", "02299995", "maxRekordSzam", "1",
                "tranzakcioAllapot", "LEZART", "idoszakEleje", "true", "idoszakEleje.ev", "" + (ev - 1),
                "idoszakEleje.honap", "1", "idoszakEleje.nap", "1", "idoszakEleje.ora", "0", "idoszakEleje.perc", "0",
                "idoszakVege", "true", "idoszakVege.ev", "" + (ev + 1), "idoszakVege.honap", "12", "idoszakVege.nap",
                "31", "idoszakVege.ora", "23", "idoszakVege.perc", "59"});
        assertEquals("/shoptranzakciok.jsp", call(tranzakciok, request).getForwardedUrl());
        WebShopFizetesAdatok[] adatok = ((WebShopFizetesAdatokLista) request.getAttribute("tranzakcioAdatok"))
                .getWebShopFizetesAdatok();
        assertEquals(1, adatok.length);
        assertEquals("T1", adatok[0].getAzonosito());
        assertEquals("000", adatok[0].getPosValaszkod());
        // a time span in the past holds none
        request.setParameter("idoszakVege.ev", "" + (ev - 1));
        call(tranzakciok, request);
        assertEquals(0, ((WebShopFizetesAdatokLista) request.getAttribute("tranzakcioAdatok")).getWebShopFizetesAdatok().length);
    }

    @Test
    public void kulcsLekerdezes() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        MockHttpServletRequest request = request(new String[] {"posId", "02299996", "muvelet", "kulcsGen"});
        assertEquals("/shopkulcslekerdezes.jsp", call(kulcs, request).getForwardedUrl());
        File zip = new File((String) request.getAttribute("privateKeyPath"));
        assertEquals(home, zip.getParentFile());
        ZipFile zipFile = new ZipFile(zip);
        assertTrue(new String(zipFile.getInputStream(zipFile.entries().nextElement()).readAllBytes())
                .startsWith("-----BEGIN PRIVATE KEY-----"));
        zipFile.close();
        String lejarat = ((WebShopKulcsAdatokLista) request.getAttribute("kulcsAdatok")).getLejarat();

        request = request(new String[] {"posId", "02299996", "muvelet", "lejarat"});
        call(kulcs, request);
        assertEquals(lejarat, ((WebShopKulcsAdatokLista) request.getAttribute("kulcsAdatok")).getLejarat());
        assertNull(request.getAttribute("privateKeyPath"));
        // a POS without a key
        request = request(new String[] {"posId", "02299997", "muvelet", "lejarat"});
        call(kulcs, request);
        assertEquals("NINCSKULCS", ((WebShopKulcsAdatokLista) request.getAttribute("kulcsAdatok")).getValaszKod());
    }

    /** The buyer on the bank's customer page: opens it, posts the form; gives where it is sent back. */
    private static String buyer(String customerPageUrl, String form) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(customerPageUrl).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(html, html.contains("<form"));
        String query = customerPageUrl.substring(customerPageUrl.indexOf('?') + 1);
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8090/customerpage").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write((query + "&" + form).getBytes("UTF-8"));
        out.close();
        assertEquals(303, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static String haromszereplos(String azonosito, String osszeg, String form) throws Exception {
        String customerPage = call(haromszereplos, request(new String[] {"posId", "02299998", "tranzakcioAzonosito",
                azonosito, "osszeg", osszeg, "devizanem", "HUF", "nyelvkod", "hu", "ugyfelRegisztracioKell",
                "0".equals(osszeg) ? "true" : "false", "backURL", "http://bolt.localhost/vissza"})).getRedirectedUrl();
        assertEquals("http://localhost:8090/customerpage?posId=02299998&tranzakcioAzonosito=" + azonosito
                + "&nyelvkod=hu", customerPage);
        assertEquals("http://bolt.localhost/vissza?fizetesValasz=true&posId=02299998&tranzakcioAzonosito=" + azonosito,
                buyer(customerPage, form));
        return call(haromszereplos, request(new String[] {"fizetesValasz", "true", "posId", "02299998",
                "tranzakcioAzonosito", azonosito})).getRedirectedUrl();
    }

    @Test
    public void haromszereplosFizetes() throws Exception {
        String url = haromszereplos("H1", "2000", "kartyaszam=" + CARD + "&lejarat=1299&cvc2=123&fizet=Fizetes");
        assertTrue(url, url.matches("/valasz\\.jsp\\?eredmeny=sikeres&posId=02299998&tranzakcioAzonosito=H1"
                + "&authorizaciosKod=\\d{6}"));
    }

    @Test
    public void haromszereplosAgak() throws Exception {
        assertEquals("/valasz.jsp?eredmeny=megszakitott&posId=02299998&tranzakcioAzonosito=H2",
                haromszereplos("H2", "2000", "megszakit=Megszakitas"));
        assertEquals("/valasz.jsp?eredmeny=sikertelen&posId=02299998&tranzakcioAzonosito=H3&hiba=HIBASCVC2",
                haromszereplos("H3", "2000", "kartyaszam=" + CARD + "&lejarat=1299&cvc2=12&fizet=Fizetes"));
        // card registration: amount 0, nothing authorised
        assertEquals("/valasz.jsp?eredmeny=sikeres&posId=02299998&tranzakcioAzonosito=H4&authorizaciosKod=",
                haromszereplos("H4", "0", "kartyaszam=" + CARD + "&lejarat=1299&cvc2=123&fizet=Fizetes"));
    }
}
