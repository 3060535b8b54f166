<%@ page pageEncoding="UTF-8" contentType="text/html; charset=ISO-8859-2" import="hu.zalrenex.otp.webshop.webshopclient.WebShopFizetesJovairasValasz" %>
<% WebShopFizetesJovairasValasz eredmeny = (WebShopFizetesJovairasValasz) request.getAttribute("jovairasEredmeny"); %>
<html><body>
<h1>Jóváírás eredménye</h1>
<p>Válaszkód: <%= eredmeny.getValaszKod() %></p>
<p>Authorizációs kód: <%= eredmeny.getAuthorizaciosKod() %></p>
</body></html>
