package hu.zalrenex.otp.webshop.webshopclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A bank WebShop SOAP szolgáltatásának kliense. Minden hívás egy SOAP 1.1 kérés a végpont
 * URL-re: a művelet eleme a metódus nevét viseli, paraméterenként egy gyerekelemmel; a válasz
 * elemeiből a válasz bean töltődik fel.
 */
public class OTPWebShopQuerySoapBindingStub {

    public static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WEBSHOP_NS = "urn:WebShop";

    private URL endpoint;
    private Category category = null;

    /**
     * @param service nem használt, a hívók null-t adnak át
     */
    public OTPWebShopQuerySoapBindingStub(URL endpointURL, Object service) {
        this.endpoint = endpointURL;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void ping() throws RemoteException {
        call("ping", new String[0], new Object[0], null);
    }

    public WebShopTranzAzon tranzakcioAzonositoGeneralas(String posId) throws RemoteException {
        return (WebShopTranzAzon) call("tranzakcioAzonositoGeneralas", new String[] {"posId"},
                new Object[] {posId}, new WebShopTranzAzon());
    }

    public WebShopFizetesValasz fizetesiTranzakcioKetszereplos(String posId, String azonosito, String osszeg,
            String devizanem, String nyelvkod, String regisztraltUgyfelId, String kartyaszam, String cvc2cvv2,
            String kartyaLejarat, String vevoNev, String vevoPostaCim, String vevoIPCim, String ertesitoMail,
            String ertesitoTel, String kereskedoiKozlemeny, String zsebAzonosito) throws RemoteException {
        return fizetesiTranzakcioKetszereplos(posId, azonosito, osszeg, devizanem, nyelvkod, regisztraltUgyfelId,
                kartyaszam, cvc2cvv2, kartyaLejarat, vevoNev, vevoPostaCim, vevoIPCim, ertesitoMail, ertesitoTel,
                null, kereskedoiKozlemeny, zsebAzonosito);
    }

    public WebShopFizetesValasz fizetesiTranzakcioKetszereplos(String posId, String azonosito, String osszeg,
            String devizanem, String nyelvkod, String regisztraltUgyfelId, String kartyaszam, String cvc2cvv2,
            String kartyaLejarat, String vevoNev, String vevoPostaCim, String vevoIPCim, String ertesitoMail,
            String ertesitoTel, boolean ketlepcsosFizetes, String kereskedoiKozlemeny, String zsebAzonosito)
            throws RemoteException {
        return fizetesiTranzakcioKetszereplos(posId, azonosito, osszeg, devizanem, nyelvkod, regisztraltUgyfelId,
                kartyaszam, cvc2cvv2, kartyaLejarat, vevoNev, vevoPostaCim, vevoIPCim, ertesitoMail, ertesitoTel,
                new Boolean(ketlepcsosFizetes), kereskedoiKozlemeny, zsebAzonosito);
    }

    private WebShopFizetesValasz fizetesiTranzakcioKetszereplos(String posId, String azonosito, String osszeg,
            String devizanem, String nyelvkod, String regisztraltUgyfelId, String kartyaszam, String cvc2cvv2,
            String kartyaLejarat, String vevoNev, String vevoPostaCim, String vevoIPCim, String ertesitoMail,
            String ertesitoTel, Boolean ketlepcsosFizetes, String kereskedoiKozlemeny, String zsebAzonosito)
            throws RemoteException {
        return (WebShopFizetesValasz) call("fizetesiTranzakcioKetszereplos",
                new String[] {"posId", "azonosito", "osszeg", "devizanem", "nyelvkod", "regisztraltUgyfelId",
                        "kartyaszam", "cvc2cvv2", "kartyaLejarat", "vevoNev", "vevoPostaCim", "vevoIPCim",
                        "ertesitoMail", "ertesitoTel", "ketlepcsosFizetes", "kereskedoiKozlemeny", "zsebAzonosito"},
                new Object[] {posId, azonosito, osszeg, devizanem, nyelvkod, regisztraltUgyfelId, kartyaszam,
                        cvc2cvv2, kartyaLejarat, vevoNev, vevoPostaCim, vevoIPCim, ertesitoMail, ertesitoTel,
                        ketlepcsosFizetes, kereskedoiKozlemeny, zsebAzonosito},
                new WebShopFizetesValasz());
    }

    public WebShopFizetesAdatokLista fizetesiTranzakcio(String posId, String azonosito, String osszeg,
            String devizanem, String nyelvkod, boolean nevKell, boolean orszagKell, boolean megyeKell,
            boolean telepulesKell, boolean iranyitoszamKell, boolean utcaHazszamKell, boolean mailCimKell,
            boolean kozlemenyKell, boolean vevoVisszaigazolasKell, boolean ugyfelRegisztracioKell,
            String regisztraltUgyfelId, String shopMegjegyzes, String backURL, String kereskedoiKozlemeny,
            String zsebAzonosito, boolean aszinkronFizetes) throws RemoteException {
        return fizetesiTranzakcio(posId, azonosito, osszeg, devizanem, nyelvkod, nevKell, orszagKell, megyeKell,
                telepulesKell, iranyitoszamKell, utcaHazszamKell, mailCimKell, kozlemenyKell, vevoVisszaigazolasKell,
                ugyfelRegisztracioKell, regisztraltUgyfelId, shopMegjegyzes, backURL, null, kereskedoiKozlemeny,
                zsebAzonosito, aszinkronFizetes);
    }

    public WebShopFizetesAdatokLista fizetesiTranzakcio(String posId, String azonosito, String osszeg,
            String devizanem, String nyelvkod, boolean nevKell, boolean orszagKell, boolean megyeKell,
            boolean telepulesKell, boolean iranyitoszamKell, boolean utcaHazszamKell, boolean mailCimKell,
            boolean kozlemenyKell, boolean vevoVisszaigazolasKell, boolean ugyfelRegisztracioKell,
            String regisztraltUgyfelId, String shopMegjegyzes, String backURL, boolean ketlepcsosFizetes,
            String kereskedoiKozlemeny, String zsebAzonosito, boolean aszinkronFizetes) throws RemoteException {
        return fizetesiTranzakcio(posId, azonosito, osszeg, devizanem, nyelvkod, nevKell, orszagKell, megyeKell,
                telepulesKell, iranyitoszamKell, utcaHazszamKell, mailCimKell, kozlemenyKell, vevoVisszaigazolasKell,
                ugyfelRegisztracioKell, regisztraltUgyfelId, shopMegjegyzes, backURL, new Boolean(ketlepcsosFizetes),
                kereskedoiKozlemeny, zsebAzonosito, aszinkronFizetes);
    }

    private WebShopFizetesAdatokLista fizetesiTranzakcio(String posId, String azonosito, String osszeg,
            String devizanem, String nyelvkod, boolean nevKell, boolean orszagKell, boolean megyeKell,
            boolean telepulesKell, boolean iranyitoszamKell, boolean utcaHazszamKell, boolean mailCimKell,
            boolean kozlemenyKell, boolean vevoVisszaigazolasKell, boolean ugyfelRegisztracioKell,
            String regisztraltUgyfelId, String shopMegjegyzes, String backURL, Boolean ketlepcsosFizetes,
            String kereskedoiKozlemeny, String zsebAzonosito, boolean aszinkronFizetes) throws RemoteException {
        return (WebShopFizetesAdatokLista) call("fizetesiTranzakcio",
                new String[] {"posId", "azonosito", "osszeg", "devizanem", "nyelvkod", "nevKell", "orszagKell",
                        "megyeKell", "telepulesKell", "iranyitoszamKell", "utcaHazszamKell", "mailCimKell",
                        "kozlemenyKell", "vevoVisszaigazolasKell", "ugyfelRegisztracioKell", "regisztraltUgyfelId",
                        "shopMegjegyzes", "backURL", "ketlepcsosFizetes", "kereskedoiKozlemeny", "zsebAzonosito",
                        "aszinkronFizetes"},
                new Object[] {posId, azonosito, osszeg, devizanem, nyelvkod, new Boolean(nevKell),
                        new Boolean(orszagKell), new Boolean(megyeKell), new Boolean(telepulesKell),
                        new Boolean(iranyitoszamKell), new Boolean(utcaHazszamKell), new Boolean(mailCimKell),
                        new Boolean(kozlemenyKell), new Boolean(vevoVisszaigazolasKell),
                        new Boolean(ugyfelRegisztracioKell), regisztraltUgyfelId, shopMegjegyzes, backURL,
                        ketlepcsosFizetes, kereskedoiKozlemeny, zsebAzonosito, new Boolean(aszinkronFizetes)},
                new WebShopFizetesAdatokLista());
    }

    public WebShopFizetesValasz fizetesiTranzakcioLezaras(String posId, String azonosito, boolean jovahagyo,
            String osszeg) throws RemoteException {
        return (WebShopFizetesValasz) call("fizetesiTranzakcioLezaras",
                new String[] {"posId", "azonosito", "jovahagyo", "osszeg"},
                new Object[] {posId, azonosito, new Boolean(jovahagyo), osszeg}, new WebShopFizetesValasz());
    }

    public WebShopFizetesJovairasValasz fizetesJovairas(String posId, String azonosito, String osszeg)
            throws RemoteException {
        return (WebShopFizetesJovairasValasz) call("fizetesJovairas", new String[] {"posId", "azonosito", "osszeg"},
                new Object[] {posId, azonosito, osszeg}, new WebShopFizetesJovairasValasz());
    }

    public WebShopFizetesAdatokLista tranzakcioStatuszLekerdezes(String posId, String azonosito,
            String maxRekordSzam, String idoszakEleje, String idoszakVege, String tranzakcioAllapot)
            throws RemoteException {
        return (WebShopFizetesAdatokLista) call("tranzakcioStatuszLekerdezes",
                new String[] {"posId", "azonosito", "maxRekordSzam", "idoszakEleje", "idoszakVege",
                        "tranzakcioAllapot"},
                new Object[] {posId, azonosito, maxRekordSzam, idoszakEleje, idoszakVege, tranzakcioAllapot},
                new WebShopFizetesAdatokLista());
    }

    public WebShopKulcsAdatokLista kulcsLekerdezes(String posId, String muvelet) throws RemoteException {
        return (WebShopKulcsAdatokLista) call("kulcsLekerdezes", new String[] {"posId", "muvelet"},
                new Object[] {posId, muvelet}, new WebShopKulcsAdatokLista());
    }

    /**
     * Elküldi a kérést, és a válasz elem gyerekeivel feltölti a valasz beant. SOAP hiba, HTTP
     * hiba vagy sikertelen kapcsolódás RemoteException.
     */
    protected Object call(String muvelet, String[] nevek, Object[] ertekek, Object valasz) throws RemoteException {
        StringBuffer keres = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        keres.append("<soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV + "\"><soapenv:Body>");
        keres.append("<ws:" + muvelet + " xmlns:ws=\"" + WEBSHOP_NS + "\">");
        for (int i = 0; i < nevek.length; i++) {
            if (ertekek[i] != null)
                keres.append('<').append(nevek[i]).append('>').append(escape(ertekek[i].toString()))
                        .append("</").append(nevek[i]).append('>');
        }
        keres.append("</ws:" + muvelet + "></soapenv:Body></soapenv:Envelope>");
        try {
            HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            con.setRequestProperty("SOAPAction", "\"" + muvelet + "\"");
            OutputStream out = con.getOutputStream();
            out.write(keres.toString().getBytes("UTF-8"));
            out.close();
            int httpKod = con.getResponseCode();
            InputStream in = httpKod < 400 ? con.getInputStream() : con.getErrorStream();
            if (in == null)
                throw new RemoteException("HTTP " + httpKod + " " + con.getResponseMessage());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(in);
            in.close();
            NodeList hiba = doc.getElementsByTagName("faultstring");
            if (hiba.getLength() > 0)
                throw new RemoteException(hiba.item(0).getTextContent());
            if (httpKod >= 400)
                throw new RemoteException("HTTP " + httpKod + " " + con.getResponseMessage());
            Element valaszElem = (Element) doc.getElementsByTagNameNS(WEBSHOP_NS, muvelet + "Response").item(0);
            if (valaszElem == null)
                throw new RemoteException("Hibas valasz: nincs " + muvelet + "Response elem");
            if (category != null) {
                NodeList kod = valaszElem.getElementsByTagName("valaszKod");
                category.info(muvelet + " valaszkod: " + (kod.getLength() > 0 ? kod.item(0).getTextContent() : ""));
            }
            return valasz == null ? null : fill(valasz, valaszElem);
        } catch (RemoteException e) {
            if (category != null)
                category.error(muvelet + " hiba: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            if (category != null)
                category.error(muvelet + " hiba: " + e);
            throw new RemoteException(e.toString(), e);
        }
    }

    /**
     * Az elem minden gyerekét a bean azonos nevű tulajdonságába írja; a webShopFizetesAdatok
     * elemek a lista tömbjébe kerülnek.
     */
    private static Object fill(Object bean, Element elem) throws Exception {
        Vector adatok = new Vector();
        Method[] metodusok = bean.getClass().getMethods();
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String nev = n.getLocalName();
            if ("webShopFizetesAdatok".equals(nev)) {
                adatok.add(fill(new WebShopFizetesAdatok(), (Element) n));
                continue;
            }
            String setter = "set" + Character.toUpperCase(nev.charAt(0)) + nev.substring(1);
            for (int i = 0; i < metodusok.length; i++) {
                if (metodusok[i].getName().equals(setter)) {
                    String ertek = n.getTextContent();
                    metodusok[i].invoke(bean, new Object[] {metodusok[i].getParameterTypes()[0] == boolean.class
                            ? Boolean.valueOf(ertek) : ertek});
                }
            }
        }
        if (bean instanceof WebShopFizetesAdatokLista)
            ((WebShopFizetesAdatokLista) bean).setWebShopFizetesAdatok(
                    (WebShopFizetesAdatok[]) adatok.toArray(new WebShopFizetesAdatok[adatok.size()]));
        return bean;
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '&') sb.append("&amp;");
            else sb.append(c);
        }
        return sb.toString();
    }
}
