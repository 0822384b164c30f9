<html><body>
<% int total = 0; %>
<% for (int i = 1; i <= 3; i++) { %>
<p>Item <%= i %></p>
<%   total += i; %>
<% } %>
<p>Total: <%= total %></p>
</body></html>
