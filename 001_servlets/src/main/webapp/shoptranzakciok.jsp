<%@ page pageEncoding="UTF-8" contentType="text/html; charset=ISO-8859-2" import="hu.zalrenex.otp.webshop.webshopclient.*" %>
<% WebShopFizetesAdatokLista lista = (WebShopFizetesAdatokLista) request.getAttribute("tranzakcioAdatok");
   Exception hiba = (Exception) request.getAttribute("exception"); %>
<html><body>
<h1>Tranzakciók</h1>
<% if (hiba != null) { %><p>Hiba: <%= hiba.getMessage() %></p><% } %>
<% if (lista != null) { %>
<p>Válaszkód: <%= lista.getValaszKod() %></p>
<table>
<tr><th>Azonosító</th><th>Állapot</th><th>Összeg</th><th>POS válaszkód</th><th>Authorizációs kód</th></tr>
<% WebShopFizetesAdatok[] adatok = lista.getWebShopFizetesAdatok();
   for (int i = 0; adatok != null && i < adatok.length; i++) { %>
<tr><td><%= adatok[i].getAzonosito() %></td><td><%= adatok[i].getAllapot() %></td><td><%= adatok[i].getOsszeg() %></td>
<td><%= adatok[i].getPosValaszkod() %></td><td><%= adatok[i].getAutorizaciosKod() %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
