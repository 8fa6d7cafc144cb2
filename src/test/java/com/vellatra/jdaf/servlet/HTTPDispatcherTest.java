/*
 * Starts the webapp once for the class and calls it in two ways: as XML envelopes posted to
 * /jdaf/dispatcher, built by XmlBuilder and read back by XmlParser, and through a direct Handler
 * call in the same process. The envelope test has to run connect, execute-request and disconnect
 * in that order, because the later envelopes carry the session id from the connect answer. All
 * tests share the one running webapp.
 */
package com.vellatra.jdaf.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.servlet.Webapp;
import com.vellatra.cbinfo.session.client.Handler;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped webapp's JDAF request entry points: the XML envelopes of a client tier posted to
 * /jdaf/dispatcher, and the in-process API (session.client.Handler) beside the running webapp.
 */
public class HTTPDispatcherTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before any test; every test relies on the started webapp and its servlet
		// context.
		Webapp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Webapp.stop();
	}

	/**
	 * Serializes the envelope as UTF-8 XML with a header, posts it, requires status 200, and
	 * parses the answer text back into an envelope.
	 */
	private static JDAFEnvelope post(JDAFEnvelope env) throws Exception {
		XmlBuilder b = new XmlBuilder();
		b.setHeader(true, false, "");
		Webapp.Answer a = Webapp.call("POST", "/jdaf/dispatcher", "text/xml", b.buildJDAFEnvelope(env).getBytes("UTF-8"), null);
		assertEquals(200, a.status);
		XmlParser p = new XmlParser();
		p.parse(a.text());
		return p.getJDAFEnvelope();
	}

	/**
	 * Collects the name column of each row, so tests can check membership without depending on row
	 * order.
	 */
	private static List<String> names(RowList profiles) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < profiles.size(); i++)
			names.add(profiles.row(i).column("name").toString());
		return names;
	}

	@Test
	public void envelopesConnectExecuteAndDisconnect() throws Exception {
		// Session id 0 and no request ask for a new session; the id in the answer must be
		// positive.
		JDAFEnvelope connected = post(new JDAFEnvelope("connect", 0, null));
		assertEquals("response", connected.getDirection());
		int id = connected.getSessionId();
		assertTrue(id > 0);

		JDAFEnvelope answer = post(new JDAFEnvelope("execute-request", id, new SimpleRequest("profile", "get-profiles")));
		// The get-profiles output is a row list of profiles, and the test only requires one named
		// places.
		assertTrue(names(answer.getRequest().getOutput().toRowList()).contains("places"));

		// The disconnect answer carries back the same session id.
		assertEquals(id, post(new JDAFEnvelope("disconnect", id, null)).getSessionId());
	}

	@Test
	public void unknownSessionAnswersTheError() throws Exception {
		XmlBuilder b = new XmlBuilder();
		b.setHeader(true, false, "");
		JDAFEnvelope env = new JDAFEnvelope("execute-request", 99999, new SimpleRequest("profile", "get-profiles"));
		// This call does not go through post, because the answer is checked as raw text: it must
		// contain an error element and a message naming the id.
		String text = Webapp.call("POST", "/jdaf/dispatcher", "text/xml", b.buildJDAFEnvelope(env).getBytes("UTF-8"), null).text();
		assertTrue(text, text.contains("<error>") && text.contains("No JDAF session with id 99999"));
	}

	@Test
	public void handlerCallsInProcess() throws Exception {
		// Handler.call reaches the same operation without HTTP, given the servlet context and an
		// empty input string.
		RowList profiles = Handler.call(Webapp.context.getServletContext(), "profile", "get-profiles", "").getOutput().toRowList();
		assertTrue(names(profiles).contains("demo") && names(profiles).contains("places"));
	}
}
