package hu.zalrenex.otp.webshop.webshopclient;

/**
 * Tranzakció azonosító generálás válasza.
 */
public class WebShopTranzAzon implements java.io.Serializable {

    private String valaszKod;
    private String azonosito;

    public String getValaszKod() {
        return valaszKod;
    }

    public void setValaszKod(String valaszKod) {
        this.valaszKod = valaszKod;
    }

    public String getAzonosito() {
        return azonosito;
    }

    public void setAzonosito(String azonosito) {
        this.azonosito = azonosito;
    }

}
