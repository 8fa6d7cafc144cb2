package com.vellatra.cbinfo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin console (/admin) of the shipped webapp and the older text command console
 * (/jdaf/admin). The admin password hash is made by the console's own password hasher (which
 * works without a login) and given to the site as a system setting.
 */
public class AdminConsolesTest {

	private static final String PASSWORD = "test-secret-1";

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("cbinfo.use.environment", "true");
		Webapp.start();
		String page = post("target=passwordhashernologin&password=" + PASSWORD + "&retype=" + PASSWORD, null).text();
		Matcher m = Pattern.compile("\\$1\\$[A-Za-z0-9+/=]+\\$").matcher(page);
		assertTrue(page, m.find());
		System.setProperty("cbinfo.admin.adminpass", m.group());
	}

	@AfterClass
	public static void stop() throws Exception {
		Webapp.stop();
	}

	private static Webapp.Answer post(String form, String cookie) throws Exception {
		return Webapp.call("POST", "/admin", "application/x-www-form-urlencoded", form.getBytes("UTF-8"), cookie);
	}

	private static String command(String command, String cookie) throws Exception {
		Webapp.Answer a = Webapp.call("GET", "/admin?command=" + command, null, null, cookie);
		assertEquals(command, 200, a.status);
		String page = a.text();
		assertFalse(command + ": " + page, page.contains("An exception occurred") || page.contains("NOT LOGGED IN"));
		return page;
	}

	@Test
	public void loginOpensEachCommandGroup() throws Exception {
		Webapp.Answer login = post("target=login&login=admin&password=" + PASSWORD, null);
		assertEquals(302, login.status);
		assertTrue(login.header("Location"), login.header("Location").endsWith("/admin?command=status&tab=0"));
		StringBuilder sb = new StringBuilder();
		for (String c : login.headers.get("Set-Cookie"))
			sb.append(sb.length() > 0 ? "; " : "").append(c.substring(0, c.indexOf(';')));
		String cookie = sb.toString();

		String[][] groups = {
				{ "status", "WMS Exceptions" }, // system
				{ "memory", "Available processors" }, // monitoring
				{ "sessionsall", "All Sessions" }, // sessions
				{ "wmscache", "Cache enabled" }, // WMS server
				{ "symbolsetstandard", "NAME \"circle\"" }, // MapServer files
				{ "profiles", "/spatialmap?profile=places" }, // configuration
				{ "sfsconfcache", "sfs_conf_cache.xml" }, // SFS
				{ "logfiles", "spatialmap." }, // logs
		};
		for (String[] g : groups) {
			String page = command(g[0], cookie);
			assertTrue(g[0] + ": " + page, page.contains(g[1]));
		}
		// The parameters show, the passwords hidden.
		String params = command("parameters", cookie);
		assertTrue(params.contains("cbinfo.mapserver.symbolset.standard") && params.contains("--hidden--"));
		// Redirects
		Webapp.Answer pm = Webapp.call("GET", "/admin?command=permissionmanager", null, null, cookie);
		assertEquals(302, pm.status);
		assertTrue(pm.header("Location"), pm.header("Location").endsWith("/pm"));
		// Tools: the parameter encrypter's value decrypts again (the password hasher made the login's hash).
		String encrypted = post("target=paramencrypter&param=hello%20world", cookie).text();
		Matcher m = Pattern.compile("\\$1\\$1\\$[A-Za-z0-9+/=]+\\$").matcher(encrypted);
		assertTrue(encrypted, m.find());
		String decrypted = command("decrypt&param=" + URLEncoder.encode(m.group(), "UTF-8"), cookie);
		assertTrue(decrypted, decrypted.contains("'hello world'"));
		// The SFS configuration the site uses; the modules deploy and the demo profile's theme validates
		assertTrue(command("sfsconfig", cookie).contains("misc/standard/sfsconfig.xml"));
		command("redeploymodules", cookie);
		Webapp.call("GET", "/admin?command=validateconfiguration&validateprofiletheme=demo", null, null, cookie);
		String valid = "";
		for (int i = 0; i < 50 && !valid.contains("1 local theme validated"); i++) {
			Thread.sleep(100);
			valid = command("validateconfiguration", cookie);
		}
		assertTrue(valid, valid.contains("1 local theme validated, 0 had errors") && valid.contains("0 modules with errors"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Webapp.Answer a = post("target=login&login=admin&password=wrong-pass", null);
		assertEquals(302, a.status);
		assertTrue(a.header("Location"), a.header("Location").contains("message=Wrong+password"));
		assertNull(a.headers.get("Set-Cookie"));
		// Without the login cookies a command leads to the login page.
		Webapp.Answer status = Webapp.get("/admin?command=status");
		assertEquals(302, status.status);
		assertTrue(status.header("Location"), status.header("Location").contains("/admin?login"));
	}

	@Test
	public void olderConsoleRunsApplicationCommands() throws Exception {
		String page = Webapp.get("/jdaf/admin?command=appl+version").text();
		assertTrue(page, page.matches("(?s).*CBINFO version *= 1\\.8\\.1.*") && page.contains("/usr/bin/mapserv"));
	}
}
