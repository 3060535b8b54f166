package hu.zalrenex.otp.webshop.webshopclient;

/**
 * Egy fizetési tranzakció adatai.
 */
public class WebShopFizetesAdatok implements java.io.Serializable {

    private String azonosito;
    private String allapot;
    private String osszeg;
    private String posValaszkod;
    private String autorizaciosKod;
    private boolean ugyfelRegisztracioKell;

    public String getAzonosito() {
        return azonosito;
    }

    public void setAzonosito(String azonosito) {
        this.azonosito = azonosito;
    }

    public String getAllapot() {
        return allapot;
    }

    public void setAllapot(String allapot) {
        this.allapot = allapot;
    }

    public String getOsszeg() {
        return osszeg;
    }

    public void setOsszeg(String osszeg) {
        this.osszeg = osszeg;
    }

    public String getPosValaszkod() {
        return posValaszkod;
    }

    public void setPosValaszkod(String posValaszkod) {
        this.posValaszkod = posValaszkod;
    }

    public String getAutorizaciosKod() {
        return autorizaciosKod;
    }

    public void setAutorizaciosKod(String autorizaciosKod) {
        this.autorizaciosKod = autorizaciosKod;
    }

    public boolean isUgyfelRegisztracioKell() {
        return ugyfelRegisztracioKell;
    }

    public void setUgyfelRegisztracioKell(boolean ugyfelRegisztracioKell) {
        this.ugyfelRegisztracioKell = ugyfelRegisztracioKell;
    }

}
