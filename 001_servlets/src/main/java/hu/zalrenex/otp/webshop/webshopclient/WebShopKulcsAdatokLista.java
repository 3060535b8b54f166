package hu.zalrenex.otp.webshop.webshopclient;

/**
 * Kulcs lekérdezés válasza: a base64 kódolt zip fájl és a kulcs lejárata.
 */
public class WebShopKulcsAdatokLista implements java.io.Serializable {

    private String valaszKod;
    private String privateKey;
    private String lejarat;

    public String getValaszKod() {
        return valaszKod;
    }

    public void setValaszKod(String valaszKod) {
        this.valaszKod = valaszKod;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getLejarat() {
        return lejarat;
    }

    public void setLejarat(String lejarat) {
        this.lejarat = lejarat;
    }

}
