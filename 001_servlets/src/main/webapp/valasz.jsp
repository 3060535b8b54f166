<%@ page pageEncoding="UTF-8" contentType="text/html; charset=ISO-8859-2" import="java.util.Enumeration" %>
<%-- Webshop válasz oldal (sikeres, sikertelen, megszakított fizetés): a kapott paramétereket mutatja. --%>
<html><body>
<h1>Fizetés: <%= request.getParameter("eredmeny") %></h1>
<table>
<% for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
       String nev = (String) e.nextElement(); %>
<tr><td><%= nev %></td><td><%= request.getParameter(nev) %></td></tr>
<% } %>
</table>
</body></html>
