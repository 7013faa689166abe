<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List" %>
<%!
	// Values from the request and the server are written escaped
	private static String esc(Object o) {
		return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%>
<!DOCTYPE html>
<html>
<head><title>${parChangePin}</title></head>
<body>
<form method="post" action="changepin">
<%
	List<?> errors = (List<?>) request.getAttribute("outErrors");
	if (errors != null) {
		for (Object error : errors) {
%><p class="error"><%= esc(error) %></p>
<%
		}
	}
%>
<p class="status"><%= esc(request.getAttribute("outStatus")) %></p>
<p><label>${parUsername} <input type="text" name="${inpUsername}" value="<%= esc(request.getAttribute("outUsername")) %>"></label>
<input type="submit" name="${inpStartSession}" value="${parStartSession}"></p>
<% if (request.getAttribute("outSessionId") != null) { %>
<p><img src="${pinsafeImageUrl}?sessionid=<%= esc(request.getAttribute("outSessionId")) %>" alt=""></p>
<% } %>
<p><label>${parOtc} <input type="password" name="${inpOtc}"></label></p>
<p><label>${parNewOtc} <input type="password" name="${inpNewOtc}"></label></p>
<p><label>${parNewOtcConf} <input type="password" name="${inpNewOtcConf}"></label></p>
<p><input type="submit" name="${inpChangePin}" value="${parChangePin}"></p>
</form>
</body>
</html>
