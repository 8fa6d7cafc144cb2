/*
 * Starts the shipped webapp once in a Jetty on a port the system picks, and builds the base URL
 * from that port. Each test calls get, which returns the content type and the UTF-8 body. The
 * tests cover the JSON and XML output of a page, a profile's default page, pages right after a
 * cache clear (one at a time and six at once), a bad JSON callback and the error page for an
 * unknown page.
 */
package com.vellatra.cbinfo.servlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: the shipped webapp (src/main/webapp, its web.xml and configuration) in a Jetty,
 * asked for the page of the memory datasource, for the default page, and for an unknown page.
 */
public class CBInfoServletTest {

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the port actually used is read back from the
		// connector once the server has started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes are looked up on the test's class path before the webapp's own, so the webapp
		// runs on the same classes as the tests.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Returns the content type and the body. */
	private static String[] get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getInputStream throws for a status of 400 or more, so an error status fails the test.
		// The error page in unknownPageGivesTheErrorPage is therefore also shown to come with a
		// status below 400.
		try (InputStream in = con.getInputStream()) {
			in.transferTo(out);
		}
		return new String[] { con.getContentType(), out.toString("UTF-8") };
	}

	@Test
	public void pageAnswersTheRowsAsJsonAndXml() throws Exception {
		String[] json = get("/spatialmap?page=places");
		// Without outputformat the page answers JSON; outputformat=xml switches the same rows to
		// XML.
		Assert.assertTrue(json[0], json[0].startsWith("application/json"));
		Assert.assertTrue(json[1], json[1].contains("\"_class\":\"rowlist\"")
				&& json[1].contains("\"id\":\"1\", \"name\":\"Aarhus\"") && json[1].contains("\"name\":\"Odense\""));

		String[] xml = get("/spatialmap?page=places&outputformat=xml");
		Assert.assertTrue(xml[0], xml[0].startsWith("text/xml"));
		Assert.assertTrue(xml[1], xml[1].contains("<col name=\"name\">Aarhus</col>") && xml[1].contains("<col name=\"name\">Odense</col>"));
	}

	@Test
	public void profileWithoutDefaultPageGetsTheDefaultPage() throws Exception {
		String[] res = get("/spatialmap?profile=demo");
		Assert.assertTrue(res[1], res[1].contains("\"name\":\"Aarhus\""));
	}

	@Test
	public void pagesAnswerRightAfterTheCacheIsCleared() throws Exception {
		Assert.assertTrue(get("/spatialmap?page=demo-clear-cache")[1].contains(">OK<"));
		// The first request after the clear loads the cache again, which drops the page mapper.
		for (int i = 0; i < 2; i++) {
			String[] res = get("/spatialmap?page=places");
			Assert.assertTrue(res[1], res[1].contains("\"name\":\"Aarhus\""));
		}
	}

	@Test
	public void pagesArrivingTogetherAnswerAfterTheCacheIsCleared() throws Exception {
		// Ten rounds, each clearing the cache and then sending six requests at once so they meet
		// the reload together.
		ExecutorService pool = Executors.newFixedThreadPool(6);
		try {
			for (int round = 0; round < 10; round++) {
				Assert.assertTrue(get("/spatialmap?page=demo-clear-cache")[1].contains(">OK<"));
				// invokeAll returns only when all six tasks are done; res.get rethrows a failed
				// request wrapped in an ExecutionException.
				for (Future<String[]> res : pool.invokeAll(Collections.nCopies(6, (Callable<String[]>) () -> get("/spatialmap?page=places")))) {
					Assert.assertTrue(res.get()[1], res.get()[1].contains("\"name\":\"Aarhus\""));
				}
			}
		} finally {
			// Runs in finally so the pool's threads end even when an assertion fails.
			pool.shutdown();
		}
	}

	@Test
	public void callbackThatIsNoFunctionNameIsNotWrittenIntoTheErrorPage() throws Exception {
		// "1x" starts with a digit, so it is not a function name; the page must report this and
		// must not wrap its output as "1x(".
		String[] res = get("/spatialmap?page=places&json.callback=1x");
		Assert.assertTrue(res[1], res[1].contains("Invalid JSON callback function name") && !res[1].contains("1x("));
	}

	@Test
	public void unknownPageGivesTheErrorPage() throws Exception {
		String[] res = get("/spatialmap?page=nosuch");
		Assert.assertTrue(res[1], res[1].contains("Error in CBInfoServlet") && res[1].contains("PAGE NOT FOUND")
				&& res[1].contains("'nosuch'"));
	}
}
