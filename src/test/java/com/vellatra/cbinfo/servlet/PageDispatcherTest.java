/*
 * Runs two servers. A JDK HttpServer on a free port plays the service that the proxy page forwards
 * to, and records each request in posted. RequestSite.start then writes a site whose pages.xml
 * holds the pages parsed and proxied, with the service's port placed in the proxied page's URL. A
 * Jetty serves that site root, and the tests fetch both pages through it.
 */
package com.vellatra.cbinfo.servlet;

import com.sun.net.httpserver.HttpServer;
import com.vellatra.cbinfo.request.RequestSite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages of a site with pages of the test's own in a Jetty: an output transformation by a Java class,
 * and a proxy page whose POST goes to a small service of the test.
 */
public class PageDispatcherTest {

	private static Server server;
	private static HttpServer service;
	private static String base;
	/**
	 * Method and body of the last request the service received, as "METHOD body".
	 */
	private static String posted;

	@BeforeClass
	public static void start() throws Exception {
		service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		service.createContext("/echo", x -> {
			// Method, a space, then the body; an empty body leaves "POST ".
			posted = x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8");
			byte[] b = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><echo>served</echo>".getBytes("UTF-8");
			// The length must be sent before the body is written; it is the byte count of the
			// reply.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		// The port used in the page definition below is already known here, because create binds
		// the socket.
		service.start();
		// The given text replaces WEB-INF/config/pages/standard/pages.xml under the site root.
		RequestSite.start("", "WEB-INF/config/pages/standard/pages.xml", "<pages>"
				+ "<page name=\"parsed\" contenttype=\"xml\"><data handler=\"expression\" operation=\"evaluate\">"
				+ "<outputtransformation type=\"javaclass\">"
				+ "<class method=\"parse\">com.vellatra.cbinfo.request.server.ExpressionEvaluatorHandler</class>"
				+ "</outputtransformation></data></page>"
				+ "<page name=\"proxied\" contenttype=\"xml\"><proxy serviceurl=\"http://localhost:"
				+ service.getAddress().getPort() + "/echo\"/></page></pages>");
		server = new Server(0);
		WebAppContext webapp = new WebAppContext(RequestSite.root.toString(), "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// A delay of 0 stops the service without waiting for open exchanges.
		service.stop(0);
	}

	private static String get(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(base + path).openStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void javaClassTransformsTheOutput() throws Exception {
		// The handler evaluates 1+2; the class's "parse" answers "ok" in its place.
		String res = get("/spatialmap?page=parsed&expression=1%2B2&expressiontype=numeric");
		Assert.assertTrue(res, res.contains(">ok<") && !res.contains("3.0"));
	}

	@Test
	public void proxyPostsToTheService() throws Exception {
		String res = get("/spatialmap?page=proxied");
		Assert.assertTrue(res, res.contains("<echo>served</echo>"));
		// The proxy sent a POST with an empty body, because the GET to the page carried none.
		Assert.assertEquals("POST ", posted);
	}
}
