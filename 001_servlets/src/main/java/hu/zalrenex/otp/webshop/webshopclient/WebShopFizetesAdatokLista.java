package hu.zalrenex.otp.webshop.webshopclient;

/**
 * Fizetési tranzakciók listája.
 */
public class WebShopFizetesAdatokLista implements java.io.Serializable {

    private String valaszKod;
    private WebShopFizetesAdatok[] webShopFizetesAdatok;

    public String getValaszKod() {
        return valaszKod;
    }

    public void setValaszKod(String valaszKod) {
        this.valaszKod = valaszKod;
    }

    public WebShopFizetesAdatok[] getWebShopFizetesAdatok() {
        return webShopFizetesAdatok;
    }

    public void setWebShopFizetesAdatok(WebShopFizetesAdatok[] webShopFizetesAdatok) {
        this.webShopFizetesAdatok = webShopFizetesAdatok;
    }

}
