/*
 * Runs the webapp in process through Webapp.call and checks its REST and upload answers and, where
 * PostgreSQL is reachable, the rows those calls leave in the database. start probes the database
 * port, removes the test user's earlier datasources and themes, starts the webapp and opens a
 * session. The raw session id goes into form fields and the URL-encoded one into paths. upload
 * builds a multipart request by hand, rest asserts a 200 status and sql reads one value back. Each
 * database test is skipped through Assume when the probe failed; only the profile theme test runs
 * without that check.
 */
package com.tormeria.spatialmap.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.RequestSite;
import com.vellatra.cbinfo.request.userdata.UserdataSite;
import com.vellatra.cbinfo.servlet.Webapp;
import com.vellatra.jdaf.pcollection.Row;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST resources of the shipped webapp (/rest: profile themes, user datasources, user themes)
 * and its upload JSP (/upload.jsp), on the userdata and userthemes modules' PostgreSQL
 * (localhost:5432, cbinfotest, user cbinfo, as the shipped cbinfo.xml says; the tests that need it
 * are skipped when no server answers).
 */
public class RestAndUploadTest {

	private static final String DB = "jdbc:postgresql://localhost:5432/cbinfotest";
	/**
	 * Set once by start from the port probe; tests that need the database check it through Assume.
	 */
	private static boolean db;
	private static String session, sid;

	@BeforeClass
	public static void start() throws Exception {
		// A plain TCP connect with a two second timeout decides whether a server listens; any
		// failure, a timeout included, counts as no database.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("localhost", 5432), 2000);
			db = true;
		} catch (Exception e) {
			db = false;
		}
		if (db) {
			try (Connection c = DriverManager.getConnection(DB, "cbinfo", "cbinfo"); Statement st = c.createStatement()) {
				// Each module script is read as UTF-8 and sent as one statement string before the
				// catalog tables are queried below.
				for (String module : new String[] { "userdata/userdata.sql", "userthemes/userthemes.sql" })
					st.execute(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config/modules/" + module)), "UTF-8"));
				// The user's datasources and themes of an earlier run
				List<String> tables = new ArrayList<String>();
				// Table names are collected first and dropped only after the result set is closed,
				// then the catalog rows go, so each run starts without the user's earlier uploads.
				try (ResultSet rs = st.executeQuery("select tablename from userdata_catalog where userid = 'eve'")) {
					while (rs.next())
						tables.add(rs.getString(1));
				}
				for (String t : tables)
					st.execute("drop table if exists " + t);
				st.execute("delete from userdata_catalog where userid = 'eve'");
				st.execute("delete from userthemes_catalog where userid = 'eve'");
			}
		}
		// The webapp starts whether or not the database answered, so the test without Assume still
		// runs.
		Webapp.start();
		// The session id is a braced GUID: encoded, as a client puts it in a path
		session = UserdataSite.session("eve");
		sid = URLEncoder.encode(session, "UTF-8");
	}

	@AfterClass
	public static void stop() throws Exception {
		Webapp.stop();
	}

	/** Uploads a GPX file of one waypoint through the JSP under the given display name. */
	private static JSONObject upload(String displayname) throws Exception {
		return upload(displayname, "stops.gpx");
	}

	/** Uploads a file of the userdata test resources through the JSP under the given display name. */
	private static JSONObject upload(String displayname, String file) throws Exception {
		// nanoTime gives a boundary that is unlikely to occur in the file bytes; the same string
		// separates all parts and closes the body.
		String boundary = "----b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] fields = { "sessionid", session, "displayname", displayname, "temp", "1" };
		// fields holds name and value pairs, so i steps by two, and each pair becomes one
		// form-data part.
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		// The file part comes last, its bytes copied raw from the test resources and followed by
		// the closing boundary with its two trailing dashes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file + "\"\r\n\r\n").getBytes("UTF-8"));
		body.write(Files.readAllBytes(Paths.get("src/test/resources/com/vellatra/cbinfo/request/userdata/" + file)));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		Webapp.Answer a = Webapp.call("POST", "/upload.jsp", "multipart/form-data; boundary=" + boundary, body.toByteArray(), null);
		// The answer must be JSON whatever the outcome; a refused upload still answers with a
		// message field, as the empty display name case shows.
		assertTrue(a.header("Content-Type"), a.header("Content-Type").startsWith("application/json"));
		return new JSONObject(a.text());
	}

	private static String rest(String method, String path, String contentType, String body) throws Exception {
		Webapp.Answer a = Webapp.call(method, "/rest" + path, contentType, body == null ? null : body.getBytes("UTF-8"), null);
		// The answer body is the assertion message, so a failing status shows what the server
		// said.
		assertEquals(a.text(), 200, a.status);
		return a.text();
	}

	private static String sql(String query) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "cbinfo", "cbinfo"); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
			// Only the first column of the first row is read; no row gives null, which the
			// deletion checks compare against.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void profileThemesAsJsonAndJsonp() throws Exception {
		JSONObject root = new JSONObject(rest("GET", "/profile/demo/allthemes/" + sid, null, null));
		assertEquals("root", root.getString("name"));
		assertTrue(root.toString(), root.toString().contains("\"demo-places\""));
		// With a callback parameter the JSON is wrapped as a JSONP call to cb.
		String jsonp = rest("GET", "/profile/demo/activethemes/" + sid + "?callback=cb", null, null);
		assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.endsWith("})"));
	}

	@Test
	public void uploadJspStoresAUserDatasource() throws Exception {
		Assume.assumeTrue("PostgreSQL answers", db);
		JSONObject answer = upload("Stops");
		assertTrue(answer.toString(), answer.getBoolean("success"));
		// The expected id joins userdata, the user and the lowercased display name.
		assertEquals("userdata.eve.stops", answer.getJSONObject("datasource").getString("id"));
		// The GPX waypoint lands in a table named after the user and the datasource, with
		// elevation as a column.
		assertEquals("Harbour", sql("select name from eve_stops where elevation = 12.5"));
		// A CSV file, kept under the shipped private temp dir while it is read
		assertTrue(upload("Towns", "towns.csv").getBoolean("success"));
		assertEquals("180000", sql("select pop from eve_towns where name = 'Odense'"));

		JSONObject refused = upload("");
		// An empty display name is refused with a message in the JSON answer.
		assertEquals("Missing 'displayname' parameter", refused.getString("message"));
	}

	@Test
	public void userDatasourceColumnsPersistenceAndDeletion() throws Exception {
		Assume.assumeTrue("PostgreSQL answers", db);
		String id = upload("Cities").getJSONObject("datasource").getString("id");

		JSONArray columns = new JSONArray(rest("GET", "/userdata/datasource/" + id + "/columnmetadata", null, null));
		assertTrue(columns.toString(), columns.toString().contains("\"name\":\"elevation\""));
		// makepersistent turns the temporary upload (temp 1 in the form) into a lasting one, seen
		// as temp 0 in the catalog.
		assertEquals("true", rest("PUT", "/userdata/datasource/" + id + "/makepersistent/" + sid, null, null));
		assertEquals("0", sql("select temp from userdata_catalog where id = '" + id + "'"));

		String delete = "[{\"id\":\"" + id + "\",\"ressourcetype\":\"DATASOURCE\"}]";
		// Deletion takes a JSON array of id and resource type pairs in the body, so one call can
		// name several resources.
		assertEquals("true", rest("DELETE", "/userdata/datasources/" + sid, "application/json; charset=UTF-8", delete));
		assertEquals(null, sql("select id from userdata_catalog where id = '" + id + "'"));
	}

	@Test
	public void userThemeIsCreatedReadChangedAndDeleted() throws Exception {
		Assume.assumeTrue("PostgreSQL answers", db);
		String dsid = upload("Villages").getJSONObject("datasource").getString("id");

		JSONObject created = new JSONObject(rest("POST", "/userdata/theme/villages/" + sid, "application/x-www-form-urlencoded",
				"datasourceid=" + dsid + "&displayname=Villages&description=mine&permissions=0"));
		String id = created.getString("id");
		// The theme id joins usertheme, the user and the name from the path, not the display name.
		assertEquals("usertheme.eve.villages", id);
		assertEquals("POINT", created.getString("mapserverGeometryType"));
		// a gradient without a style column takes the first numeric column
		String gradient = rest("GET", "/userdata/theme/" + id + "/config/styletype/2/" + sid + "?gradientsteps=2", null, null);
		// The styletype 2 config with two gradient steps must answer with gradient intervals.
		assertTrue(gradient, gradient.contains("gradient-intervals"));
		// The profile's themes list the user's own in the group the standard texts name
		String themes = rest("GET", "/profile/demo/allthemes/" + sid + "?userthemes=true", null, null);
		assertTrue(themes, themes.contains("\"displayname\":\"My themes\"") && themes.contains("\"name\":\"usertheme.eve.villages\""));

		JSONObject theme = new JSONObject(rest("GET", "/userdata/theme/" + id + "/" + sid, null, null));
		assertEquals("Villages", theme.getString("displayName"));
		theme.put("displayName", "Small towns");
		// The theme read back is sent again with one field changed; the stored theme XML must then
		// hold the new display name.
		assertEquals("true", rest("PUT", "/userdata/theme/" + id + "/" + sid, "application/json; charset=UTF-8", theme.toString()));
		String xml = sql("select themexml from userthemes_catalog where id = '" + id + "'");
		assertTrue(xml, xml.contains("Small towns"));

		assertEquals("true", rest("DELETE", "/userdata/theme/" + id + "/" + sid, null, null));
		assertEquals(null, sql("select id from userthemes_catalog where id = '" + id + "'"));
	}

	@Test
	public void userThemeOnACsvUploadIsDrawnThroughTheUsersWms() throws Exception {
		Assume.assumeTrue("PostgreSQL answers", db);
		String dsid = upload("Hamlets", "towns.csv").getJSONObject("datasource").getString("id");
		String id = new JSONObject(rest("POST", "/userdata/theme/hamlets/" + sid, "application/x-www-form-urlencoded",
				"datasourceid=" + dsid + "&displayname=Hamlets&description=&permissions=0")).getString("id");
		// The service name is user plus the user id; the 460 by 380 image covers 460 km by 380 km
		// in EPSG:25832, so one pixel is 1 km.
		Webapp.Answer a = Webapp.get("/wms?servicename=user.eve&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=" + id
				+ "&STYLES=&SRS=EPSG:25832&BBOX=440000,6040000,900000,6420000&WIDTH=460&HEIGHT=380&FORMAT=image/png&sessionid=" + sid);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(a.body));
		// ImageIO gives null for a body that is no image, such as an error text, which is then the
		// failure message.
		assertNotNull(a.text(), img);
		// Odense (588000 6140000) drawn, 1 km a pixel, on a transparent background
		assertEquals(255, img.getRGB(148, 280) >>> 24);
		// The corner holds no feature, so an alpha of 0 shows the transparent background.
		assertEquals(0, img.getRGB(10, 10) >>> 24);
		// and in the wysiwyg map, drawn from the shapefile built for it
		Row map = RequestSite.call("map", "get-wysiwyg-mapfile", RequestSite.q("sessionid", session, "profile", "demo", "layers", id,
				"mapext", "440000 6040000 900000 6420000", "mapsize", "460 380")).toRow();
		// The wysiwyg call returns a row whose img column names a file in the configured image
		// directory, drawn with the same extent and size, so the same pixel is checked.
		img = ImageIO.read(new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), map.column("img").toString()));
		assertEquals(255, img.getRGB(148, 280) >>> 24);
	}
}
