package hu.zalrenex.otp.webshop.webshopclient;

/**
 * Kétszereplős fizetés és kétlépcsős lezárás válasza.
 */
public class WebShopFizetesValasz implements java.io.Serializable {

    private String valaszKod;
    private String authorizaciosKod;

    public String getValaszKod() {
        return valaszKod;
    }

    public void setValaszKod(String valaszKod) {
        this.valaszKod = valaszKod;
    }

    public String getAuthorizaciosKod() {
        return authorizaciosKod;
    }

    public void setAuthorizaciosKod(String authorizaciosKod) {
        this.authorizaciosKod = authorizaciosKod;
    }

}
