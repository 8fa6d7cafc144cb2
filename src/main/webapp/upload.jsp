<%-- Uploads a user data file set (multipart: sessionid, displayname, files; see UploadData) and answers in JSON. --%>
<%@ page import="com.vellatra.cbinfo.request.server.userdata.UploadData" contentType="application/json; charset=UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<% UploadData.upload(request, response, out); %>
