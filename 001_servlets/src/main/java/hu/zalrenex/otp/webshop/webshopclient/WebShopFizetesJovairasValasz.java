package hu.zalrenex.otp.webshop.webshopclient;

/**
 * Fizetés jóváírás válasza: válaszkód és authorizációs kód, mint a fizetés válaszában.
 */
public class WebShopFizetesJovairasValasz extends WebShopFizetesValasz {
}
