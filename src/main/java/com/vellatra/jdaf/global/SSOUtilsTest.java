/*
 * Pins down the URL-splitting and server-name rules of SSOUtils with table-style JUnit 4 cases.
 * Each test method feeds input and expected pairs through a private helper that calls one SSOUtils
 * method and compares with assertEquals, so a test stops at its first failing row. The cases show
 * getProtocol, getHostname and getRemainder splitting a URL into three parts: the scheme up to and
 * including "://", the host up to the first ':' or '/', and the rest. makeServerName and
 * isServerName are checked as a pair around a "-srv" suffix on the first host label, and
 * makeSiteName strips it again. The tests share no state and can run in any order.
 */
package com.vellatra.jdaf.global;

import org.junit.Assert;
import org.junit.Test;

public class SSOUtilsTest {

	/**
	 * Java's assert runs only when the JVM has assertions enabled with -ea, so this null guard is
	 * skipped in a default run; assertEquals takes the expected value first so a failure message
	 * labels the two strings the right way round.
	 */
	private void dotestGetMethod(String pInput, String pOutput) {
		assert(pInput != null);
		Assert.assertEquals(pOutput, SSOUtils.getProtocol(pInput));
	}

	@Test
	public void testGetMethod() {
		// getProtocol returns the text up to and including "://", or "" when there is none;
		// "://abc" gives "://", so an empty scheme still counts.
		dotestGetMethod("", "");
		dotestGetMethod("abc", "");
		dotestGetMethod("http://abc", "http://");
		// The separator alone is enough; nothing has to follow it.
		dotestGetMethod("http://", "http://");
		dotestGetMethod("https://abc", "https://");
		dotestGetMethod("ftp://abc", "ftp://");
		dotestGetMethod("://abc", "://");
	}

	private void dotestGetHostName(String pInput, String pOutput) {
		assert(pInput != null);
		Assert.assertEquals(pOutput, SSOUtils.getHostname(pInput));
	}

	@Test
	public void testGetHostName() {
		dotestGetHostName("", "");
		// Input without a scheme is taken to start with the host, so "abc" comes back whole.
		dotestGetHostName("abc", "abc");
		dotestGetHostName("www.example.com", "www.example.com");
		dotestGetHostName("www.example.com/", "www.example.com");
		dotestGetHostName("ftp://www.example.com", "www.example.com");
		dotestGetHostName("ftp://www.example.com/", "www.example.com");
		// The host ends at the first ':' or '/', so a port is never part of it.
		dotestGetHostName("abc:80", "abc");
		dotestGetHostName("abc/", "abc");
		dotestGetHostName("abc.def:80", "abc.def");
		dotestGetHostName("abc.def/", "abc.def");
		dotestGetHostName("abc.def:80/", "abc.def");
		dotestGetHostName("http://abc.def:80/", "abc.def");
		dotestGetHostName("http://abc.def/x?y=a:b", "abc.def");
	}

	private void dotestGetRequestUrl(String pInput, String pOutput) {
		assert(pInput != null);
		Assert.assertEquals(pOutput, SSOUtils.getRemainder(pInput));
	}

	@Test
	public void testGetRequestUrl() {
		dotestGetRequestUrl("", "");
		dotestGetRequestUrl("abc", "");
		dotestGetRequestUrl("www.example.com", "");
		dotestGetRequestUrl("www.example.com/", "/");
		dotestGetRequestUrl("ftp://www.example.com", "");
		dotestGetRequestUrl("ftp://www.example.com/", "/");
		// A port stays in the remainder together with its leading colon.
		dotestGetRequestUrl("abc:80", ":80");
		dotestGetRequestUrl("abc/", "/");
		dotestGetRequestUrl("abc.def:80", ":80");
		dotestGetRequestUrl("abc.def/", "/");
		dotestGetRequestUrl("abc.def:80/", ":80/");
		dotestGetRequestUrl("http://abc.def:80/", ":80/");
		dotestGetRequestUrl("http://abc.def/x?y=a:b", "/x?y=a:b");
	}

	private void dotestIsServerName(String pInput, boolean pOutput) {
		assert(pInput != null);
		Assert.assertEquals(pOutput, SSOUtils.isServerName(pInput));
	}

	@Test
	public void testIsServerName() {
		dotestIsServerName("", false);
		dotestIsServerName("example", false);
		dotestIsServerName("kort.kommune.dk", false);
		dotestIsServerName("example-srv", true);
		dotestIsServerName("example-Srv", true);
		dotestIsServerName("kort-srv.kommune.dk", true);
		dotestIsServerName("kort-srV.kommune.dk", true);
		dotestIsServerName("kort-SRV.kommune.dk", true);
		dotestIsServerName("http://", false);
		dotestIsServerName("http://example", false);
		dotestIsServerName("http://kort.kommune.dk", false);
		dotestIsServerName("http://example-srv", true);
		dotestIsServerName("http://example-Srv", true);
		dotestIsServerName("http://kort-srv.kommune.dk", true);
		dotestIsServerName("http://kort-srV.kommune.dk", true);
		dotestIsServerName("http://kort-SRV.kommune.dk", true);
		dotestIsServerName(":80", false);
		dotestIsServerName("example:80", false);
		dotestIsServerName("kort.kommune.dk:80", false);
		dotestIsServerName("example-srv:80", true);
		dotestIsServerName("example-Srv:80", true);
		dotestIsServerName("kort-srv.kommune.dk:80", true);
		dotestIsServerName("kort-srV.kommune.dk:80", true);
		dotestIsServerName("kort-SRV.kommune.dk:80", true);
		dotestIsServerName("http://:80", false);
		dotestIsServerName("http://example:80", false);
		dotestIsServerName("http://kort.kommune.dk:80", false);
		dotestIsServerName("http://example-srv:80", true);
		dotestIsServerName("http://example-Srv:80", true);
		dotestIsServerName("http://kort-srv.kommune.dk:80", true);
		dotestIsServerName("http://kort-srV.kommune.dk:80", true);
		dotestIsServerName("http://kort-SRV.kommune.dk:80", true);
	}

	private void dotestMakeServerName(String pInput, String pOutput) {
		assert(pInput != null);
		Assert.assertEquals(pOutput, SSOUtils.makeServerName(pInput));
	}

	@Test
	public void testMakeServerName() {
		dotestMakeServerName("", "-srv");
		dotestMakeServerName("example", "example-srv");
		// A label that already ends in -srv, in any case, is returned unchanged, so applying
		// makeServerName twice gives the same result as once.
		dotestMakeServerName("example-srv", "example-srv");
		dotestMakeServerName("example-SRV", "example-SRV");
		dotestMakeServerName("kort.kommune.dk", "kort-srv.kommune.dk");
		dotestMakeServerName("kort-srv.kommune.dk", "kort-srv.kommune.dk");
		dotestMakeServerName("kort-sRv.kommune.dk", "kort-sRv.kommune.dk");
		dotestMakeServerName(":80", "-srv:80");
		dotestMakeServerName("example:80", "example-srv:80");
		dotestMakeServerName("example-srv:80", "example-srv:80");
		dotestMakeServerName("example-SRV:80", "example-SRV:80");
		dotestMakeServerName("kort.kommune.dk:80", "kort-srv.kommune.dk:80");
		dotestMakeServerName("kort-srv.kommune.dk:80", "kort-srv.kommune.dk:80");
		dotestMakeServerName("kort-sRv.kommune.dk:80", "kort-sRv.kommune.dk:80");
		// With only a scheme, the suffix lands right after "://".
		dotestMakeServerName("http://", "http://-srv");
		dotestMakeServerName("http://example", "http://example-srv");
		dotestMakeServerName("http://example-srv", "http://example-srv");
		dotestMakeServerName("http://example-SRV", "http://example-SRV");
		dotestMakeServerName("http://kort.kommune.dk", "http://kort-srv.kommune.dk");
		dotestMakeServerName("http://kort-srv.kommune.dk", "http://kort-srv.kommune.dk");
		dotestMakeServerName("http://kort-sRv.kommune.dk", "http://kort-sRv.kommune.dk");
		dotestMakeServerName("http://:80", "http://-srv:80");
		dotestMakeServerName("http://example:80", "http://example-srv:80");
		dotestMakeServerName("http://example-srv:80", "http://example-srv:80");
		dotestMakeServerName("http://example-SRV:80", "http://example-SRV:80");
		dotestMakeServerName("http://kort.kommune.dk:80", "http://kort-srv.kommune.dk:80");
		dotestMakeServerName("http://kort-srv.kommune.dk:80", "http://kort-srv.kommune.dk:80");
		dotestMakeServerName("http://kort-sRv.kommune.dk:80", "http://kort-sRv.kommune.dk:80");
		dotestMakeServerName("https://", "https://-srv");
		dotestMakeServerName("https://example", "https://example-srv");
		dotestMakeServerName("https://example-srv", "https://example-srv");
		dotestMakeServerName("https://example-SRV", "https://example-SRV");
		dotestMakeServerName("https://kort.kommune.dk", "https://kort-srv.kommune.dk");
		dotestMakeServerName("https://kort-srv.kommune.dk", "https://kort-srv.kommune.dk");
		dotestMakeServerName("https://kort-sRv.kommune.dk", "https://kort-sRv.kommune.dk");
	}

	@Test
	public void testMakeSiteName() {
		// The "-srv" suffix is cut from the first host label only; port and path stay as written.
		Assert.assertEquals("kort.kommune.dk", SSOUtils.makeSiteName("kort-srv.kommune.dk"));
		Assert.assertEquals("example", SSOUtils.makeSiteName("example-srv"));
		Assert.assertEquals("http://example:80/a.b", SSOUtils.makeSiteName("http://example-srv:80/a.b"));
		Assert.assertEquals("kort.kommune.dk", SSOUtils.makeSiteName("kort.kommune.dk"));
	}

}
