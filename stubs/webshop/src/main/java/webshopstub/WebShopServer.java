/*
 * STAND-IN for the bank's WebShop SOAP server and its customer page, which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver, keeping its data in memory:
 *   POST /webshop        SOAP 1.1 operations (operation element named after the method, one
 *                        child element per parameter), answered in <operation>Response
 *   GET  /customerpage   the buyer's card form of a three-party payment (posId,
 *                        tranzakcioAzonosito, nyelvkod); its POST settles the payment and
 *                        redirects the buyer to the transaction's back URL
 * Start: java webshopstub.WebShopServer [port] (default 8090); it listens on localhost only.
 */
package webshopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebShopServer {

    static final String TIME_FORMAT = "yyyy.MM.dd HH:mm:ss";

    /** One payment as the bank keeps it. */
    static class Tranzakcio {
        String posId, azonosito, allapot, osszeg, posValaszkod, autorizaciosKod, backURL;
        boolean ketlepcsos, ugyfelRegisztracioKell, kesz;
        BigDecimal jovairt = BigDecimal.ZERO;
        Date ido = new Date();
    }

    private final HttpServer server;
    private final Map<String, Tranzakcio> tranzakciok = new LinkedHashMap<>();
    private final Map<String, String> kulcsLejaratok = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long sorszam = System.currentTimeMillis() % 1000000;
    /** How long a three-party payment waits for the buyer, in milliseconds. */
    private final long vevoVarakozas = Long.getLong("webshop.buyerTimeoutSeconds", 300) * 1000;

    public WebShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/webshop", this::soap);
        server.createContext("/customerpage", this::customerPage);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new WebShopServer(port);
        System.out.println("WebShop stand-in: http://localhost:" + port + "/webshop, customer page: http://localhost:"
                + port + "/customerpage");
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element body = (Element) dbf.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element muvelet = firstElement(body.getFirstChild());
            Map<String, String> p = new HashMap<>();
            for (Element e = firstElement(muvelet.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
                p.put(e.getLocalName(), e.getTextContent());
            String nev = muvelet.getLocalName();
            send(ex, 200, "text/xml; charset=UTF-8", envelope("<ws:" + nev + "Response xmlns:ws=\"urn:WebShop\">"
                    + dispatch(nev, p) + "</ws:" + nev + "Response>"));
        } catch (Exception e) {
            send(ex, 500, "text/xml; charset=UTF-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                    + "<faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
        }
    }

    private String dispatch(String muvelet, Map<String, String> p) throws Exception {
        String posId = p.get("posId");
        switch (muvelet) {
            case "ping":
                return "";
            case "tranzakcioAzonositoGeneralas":
                return fields("valaszKod", "SIKER", "azonosito", ujAzonosito(posId));
            case "fizetesiTranzakcioKetszereplos":
                return ketszereplos(p);
            case "fizetesiTranzakcio":
                return haromszereplos(p);
            case "fizetesiTranzakcioLezaras":
                return lezaras(posId, p.get("azonosito"), "true".equals(p.get("jovahagyo")), p.get("osszeg"));
            case "fizetesJovairas":
                return jovairas(posId, p.get("azonosito"), p.get("osszeg"));
            case "tranzakcioStatuszLekerdezes":
                return statusz(p);
            case "kulcsLekerdezes":
                return kulcs(posId, p.get("muvelet"));
            default:
                throw new IllegalArgumentException("Ismeretlen muvelet: " + muvelet);
        }
    }

    private synchronized String ujAzonosito(String posId) {
        String azonosito;
        do {
            azonosito = String.valueOf(++sorszam);
        } while (tranzakciok.containsKey(posId + "/" + azonosito));
        return azonosito;
    }

    private String ketszereplos(Map<String, String> p) {
        Tranzakcio t = new Tranzakcio();
        t.osszeg = p.get("osszeg");
        t.ketlepcsos = "true".equals(p.get("ketlepcsosFizetes"));
        String hiba = rogzit(t, p.get("posId"), p.get("azonosito"));
        if (hiba != null)
            return fields("valaszKod", hiba);
        synchronized (t) {
            if (!pozitiv(t.osszeg))
                hiba = "HIBASOSSZEG";
            else
                hiba = kartyaHiba(p.get("kartyaszam"), p.get("kartyaLejarat"), p.get("cvc2cvv2"));
            lezar(t, hiba == null ? "000" : hiba, hiba == null);
        }
        return fields("valaszKod", hiba == null ? "SIKER" : hiba, "authorizaciosKod", t.autorizaciosKod);
    }

    private String haromszereplos(Map<String, String> p) throws InterruptedException {
        Tranzakcio t = new Tranzakcio();
        t.osszeg = p.get("osszeg");
        t.backURL = p.get("backURL");
        t.ketlepcsos = "true".equals(p.get("ketlepcsosFizetes"));
        t.ugyfelRegisztracioKell = "true".equals(p.get("ugyfelRegisztracioKell"));
        String hiba = rogzit(t, p.get("posId"), p.get("azonosito"));
        if (hiba != null)
            return fields("valaszKod", hiba);
        synchronized (t) {
            if (!pozitiv(t.osszeg) && !(t.ugyfelRegisztracioKell && "0".equals(t.osszeg)))
                lezar(t, "HIBASOSSZEG", false);
            long vege = System.currentTimeMillis() + vevoVarakozas;
            while (!t.kesz && System.currentTimeMillis() < vege)
                t.wait(Math.max(1, vege - System.currentTimeMillis()));
            if (!t.kesz) {
                t.allapot = "IDOTULLEPES";
                t.posValaszkod = "IDOTULLEPES";
                t.kesz = true;
            }
            return fields("valaszKod", "SIKER") + adatok(t);
        }
    }

    /** Records a new transaction in progress; answers an error code when the id is missing or taken. */
    private synchronized String rogzit(Tranzakcio t, String posId, String azonosito) {
        if (azonosito == null || azonosito.trim().length() == 0)
            return "HIANYZOAZONOSITO";
        if (tranzakciok.containsKey(posId + "/" + azonosito))
            return "MARLETEZOAZONOSITO";
        t.posId = posId;
        t.azonosito = azonosito;
        t.allapot = "FOLYAMATBAN";
        tranzakciok.put(posId + "/" + azonosito, t);
        return null;
    }

    /** Settles a payment: authorised (posValaszkod 000) or declined with the given code. Call holding t. */
    private void lezar(Tranzakcio t, String posValaszkod, boolean sikeres) {
        t.posValaszkod = posValaszkod;
        if (sikeres)
            t.autorizaciosKod = String.valueOf(100000 + random.nextInt(900000));
        t.allapot = !sikeres ? "ELUTASITOTT" : t.ketlepcsos ? "NYITOTT" : "LEZART";
        t.kesz = true;
        t.notifyAll();
    }

    private synchronized Tranzakcio keres(String posId, String azonosito) {
        return tranzakciok.get(posId + "/" + azonosito);
    }

    private String lezaras(String posId, String azonosito, boolean jovahagyo, String osszeg) {
        Tranzakcio t = keres(posId, azonosito);
        if (t == null)
            return fields("valaszKod", "NEMLETEZOTRANZAKCIO");
        synchronized (t) {
            if (!"NYITOTT".equals(t.allapot))
                return fields("valaszKod", "NEMLEZARHATO");
            if (!jovahagyo) {
                t.allapot = "VISSZAVONT";
                return fields("valaszKod", "SIKER");
            }
            if (osszeg == null || osszeg.trim().length() == 0)
                osszeg = t.osszeg;
            if (!pozitiv(osszeg) || new BigDecimal(osszeg).compareTo(new BigDecimal(t.osszeg)) > 0)
                return fields("valaszKod", "HIBASOSSZEG");
            t.osszeg = osszeg;
            t.allapot = "LEZART";
            return fields("valaszKod", "SIKER", "authorizaciosKod", t.autorizaciosKod);
        }
    }

    private String jovairas(String posId, String azonosito, String osszeg) {
        Tranzakcio t = keres(posId, azonosito);
        if (t == null)
            return fields("valaszKod", "NEMLETEZOTRANZAKCIO");
        synchronized (t) {
            if (!"LEZART".equals(t.allapot))
                return fields("valaszKod", "NEMJOVAIRHATO");
            if (!pozitiv(osszeg) || t.jovairt.add(new BigDecimal(osszeg)).compareTo(new BigDecimal(t.osszeg)) > 0)
                return fields("valaszKod", "HIBASOSSZEG");
            t.jovairt = t.jovairt.add(new BigDecimal(osszeg));
            return fields("valaszKod", "SIKER", "authorizaciosKod", String.valueOf(100000 + random.nextInt(900000)));
        }
    }

    private String statusz(Map<String, String> p) {
        Date eleje, vege;
        try {
            eleje = p.get("idoszakEleje") == null ? null : new SimpleDateFormat(TIME_FORMAT).parse(p.get("idoszakEleje"));
            vege = p.get("idoszakVege") == null ? null : new SimpleDateFormat(TIME_FORMAT).parse(p.get("idoszakVege"));
        } catch (ParseException e) {
            return fields("valaszKod", "HIBASIDOSZAK");
        }
        int max = p.get("maxRekordSzam") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("maxRekordSzam").trim());
        List<Tranzakcio> talalat = new ArrayList<>();
        synchronized (this) {
            for (Tranzakcio t : tranzakciok.values()) {
                if (talalat.size() < max && t.posId.equals(p.get("posId"))
                        && (p.get("azonosito") == null || t.azonosito.equals(p.get("azonosito")))
                        && (eleje == null || !t.ido.before(eleje)) && (vege == null || !t.ido.after(vege))
                        && (p.get("tranzakcioAllapot") == null || t.allapot.equals(p.get("tranzakcioAllapot"))))
                    talalat.add(t);
            }
        }
        StringBuilder sb = new StringBuilder(fields("valaszKod", "SIKER"));
        for (Tranzakcio t : talalat)
            sb.append(adatok(t));
        return sb.toString();
    }

    private String adatok(Tranzakcio t) {
        synchronized (t) {
            return "<webShopFizetesAdatok>" + fields("azonosito", t.azonosito, "allapot", t.allapot, "osszeg", t.osszeg,
                    "posValaszkod", t.posValaszkod, "autorizaciosKod", t.autorizaciosKod, "ugyfelRegisztracioKell",
                    String.valueOf(t.ugyfelRegisztracioKell)) + "</webShopFizetesAdatok>";
        }
    }

    private String kulcs(String posId, String muvelet) throws Exception {
        if ("KULCSGENERALAS".equals(muvelet)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(zip);
            zos.putNextEntry(new ZipEntry(posId + ".privKey.pem"));
            zos.write(pem.getBytes(StandardCharsets.US_ASCII));
            zos.close();
            Calendar lejarat = Calendar.getInstance();
            lejarat.add(Calendar.YEAR, 2);
            String lejaratStr = new SimpleDateFormat(TIME_FORMAT).format(lejarat.getTime());
            synchronized (this) {
                kulcsLejaratok.put(posId, lejaratStr);
            }
            return fields("valaszKod", "SIKER", "privateKey", Base64.getMimeEncoder().encodeToString(zip.toByteArray()),
                    "lejarat", lejaratStr);
        } else if ("LEJARAT_LEKERDEZES".equals(muvelet)) {
            String lejarat;
            synchronized (this) {
                lejarat = kulcsLejaratok.get(posId);
            }
            return lejarat == null ? fields("valaszKod", "NINCSKULCS") : fields("valaszKod", "SIKER", "lejarat", lejarat);
        }
        return fields("valaszKod", "HIBASMUVELET");
    }

    // ---------------------------------------------------------------- customer page

    private void customerPage(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()))
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Tranzakcio t = null;
        for (int i = 0; i < 50 && t == null; i++) { // the shop's request may still be on its way
            t = keres(p.get("posId"), p.get("tranzakcioAzonosito"));
            if (t == null)
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
        }
        if (t == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "Ismeretlen tranzakcio");
            return;
        }
        synchronized (t) {
            if (!t.kesz && "POST".equals(ex.getRequestMethod())) {
                if (p.containsKey("megszakit")) {
                    t.allapot = "VISSZAUTASITOTT";
                    t.posValaszkod = "VISSZAUTASITOTTFIZETES";
                    t.kesz = true;
                    t.notifyAll();
                } else {
                    String hiba = kartyaHiba(p.get("kartyaszam"), p.get("lejarat"), p.get("cvc2"));
                    if (hiba == null && "0".equals(t.osszeg)) { // card registration: nothing to authorise
                        t.allapot = "LEZART";
                        t.kesz = true;
                        t.notifyAll();
                    } else {
                        lezar(t, hiba == null ? "000" : hiba, hiba == null);
                    }
                }
            }
            if (t.kesz) {
                if (t.backURL != null) {
                    ex.getResponseHeaders().set("Location", t.backURL);
                    send(ex, 303, "text/plain; charset=UTF-8", "");
                } else {
                    send(ex, 200, "text/plain; charset=UTF-8", "Fizetes befejezve: " + t.allapot);
                }
                return;
            }
            send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>Fizetes</h1>"
                    + "<p>Osszeg: " + esc(t.osszeg) + "</p><form method=\"post\" action=\"/customerpage\">"
                    + "<input type=\"hidden\" name=\"posId\" value=\"" + esc(t.posId) + "\">"
                    + "<input type=\"hidden\" name=\"tranzakcioAzonosito\" value=\"" + esc(t.azonosito) + "\">"
                    + "Kartyaszam: <input name=\"kartyaszam\"><br>Lejarat (HHEE): <input name=\"lejarat\"><br>"
                    + "CVC2: <input name=\"cvc2\"><br><input type=\"submit\" name=\"fizet\" value=\"Fizetes\">"
                    + "<input type=\"submit\" name=\"megszakit\" value=\"Megszakitas\"></form></body></html>");
        }
    }

    // ---------------------------------------------------------------- rules and helpers

    /** Card number (digits, Luhn), expiry (MMYY, not past) and CVC2 (3 digits); null when all are right. */
    static String kartyaHiba(String kartyaszam, String lejarat, String cvc2) {
        if (kartyaszam == null || !kartyaszam.matches("\\d{12,19}"))
            return "HIBASKARTYASZAM";
        int osszeg = 0;
        for (int i = 0; i < kartyaszam.length(); i++) {
            int d = kartyaszam.charAt(kartyaszam.length() - 1 - i) - '0';
            if (i % 2 == 1)
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            osszeg += d;
        }
        if (osszeg % 10 != 0)
            return "HIBASKARTYASZAM";
        if (lejarat == null || !lejarat.matches("(0[1-9]|1[0-2])\\d\\d"))
            return "HIBASLEJARAT";
        Calendar most = Calendar.getInstance();
        int ev = 2000 + Integer.parseInt(lejarat.substring(2)), honap = Integer.parseInt(lejarat.substring(0, 2));
        if (ev * 12 + honap < most.get(Calendar.YEAR) * 12 + most.get(Calendar.MONTH) + 1)
            return "LEJARTKARTYA";
        if (cvc2 == null || !cvc2.matches("\\d{3}"))
            return "HIBASCVC2";
        return null;
    }

    static boolean pozitiv(String osszeg) {
        try {
            return osszeg != null && new BigDecimal(osszeg.trim()).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    /** Name/value pairs as child elements; null values are left out. */
    private static String fields(String... nevErtek) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nevErtek.length; i += 2)
            if (nevErtek[i + 1] != null)
                sb.append('<').append(nevErtek[i]).append('>').append(esc(nevErtek[i + 1])).append("</")
                        .append(nevErtek[i]).append('>');
        return sb.toString();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String par : s.split("&")) {
                int i = par.indexOf('=');
                if (i > 0)
                    m.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
