<%@ page pageEncoding="UTF-8" contentType="text/html; charset=ISO-8859-2" import="hu.zalrenex.otp.webshop.webshopclient.WebShopKulcsAdatokLista" %>
<% WebShopKulcsAdatokLista kulcs = (WebShopKulcsAdatokLista) request.getAttribute("kulcsAdatok");
   Exception hiba = (Exception) request.getAttribute("exception"); %>
<html><body>
<h1>Kulcs lekérdezés</h1>
<% if (hiba != null) { %><p>Hiba: <%= hiba.getMessage() %></p><% } %>
<% if (kulcs != null) { %>
<p>Válaszkód: <%= kulcs.getValaszKod() %></p>
<p>Lejárat: <%= kulcs.getLejarat() %></p>
<% } %>
<% if (request.getAttribute("privateKeyPath") != null) { %><p>Privát kulcs fájl: <%= request.getAttribute("privateKeyPath") %></p><% } %>
</body></html>
