/*
 * start runs src/main/webapp in a Jetty on a free port, with the Jasper JSP initializer
 * registered, and keeps the server, context and base URL in static fields. call sends one request
 * with HttpURLConnection and gathers status, headers and body into an Answer; get is call for a
 * plain GET. The fields are static, so one site runs at a time: start, then calls, then stop.
 */
package com.vellatra.cbinfo.servlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The shipped webapp (src/main/webapp, its web.xml and configuration) in an embedded Jetty on a free
 * port, with the JSP engine the start's Jetty plugin has; and plain HTTP calls on it.
 */
public class Webapp {

	public static Server server;
	public static WebAppContext context;
	public static String base;

	public static void start() throws Exception {
		server = new Server(0);
		context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		// Lists the Jasper initializer for the starter bean added next, which runs it as the
		// context starts so the webapp's JSPs have an engine.
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void stop() throws Exception {
		server.stop();
	}

	/** The answer to one request: status, headers and body. */
	public static class Answer {
		public int status;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String header(String name) {
			// Gives the first value of a header, or null when the header is absent.
			List<String> v = headers.get(name);
			return v == null ? null : v.get(0);
		}

		public String text() throws Exception {
			return new String(body, "UTF-8");
		}
	}

	/**
	 * A request without following redirects; body and cookie may be null.
	 */
	public static Answer call(String method, String path, String contentType, byte[] body, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests see the 302 and its Location header.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		// The cookie text is sent as given, for example "a=1; b=2" as built by the caller.
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		if (body != null) {
			// Output has to be enabled before getOutputStream, and the body is written before
			// getResponseCode sends the request.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		Answer a = new Answer();
		a.status = con.getResponseCode();
		a.headers = con.getHeaderFields();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For a status of 400 or more, getInputStream throws, so the error stream is read;
		// getErrorStream can be null when there is no body, which leaves the body empty.
		try (InputStream in = a.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			if (in != null)
				in.transferTo(out);
		}
		a.body = out.toByteArray();
		return a;
	}

	public static Answer get(String path) throws Exception {
		return call("GET", path, null, null, null);
	}
}
