/*
 * Starts an HTTP server on a free localhost port before the site, so its port can go into the
 * test.url param, and stops it after the class. The handler records each request in static fields
 * and answers with the file its path names, so a test runs a command and then checks both the
 * recorded request and the parsed rows. The loader test builds a fresh manager that borrows
 * endpoint types from the started one and feeds it bad XML.
 */
package com.vellatra.cbinfo.datasource.impl;

import static com.vellatra.cbinfo.datasource.impl.DatabaseEndpointsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.vellatra.cbinfo.datasource.TestSite;
import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.Instant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote endpoint types (impl/remote.xml), each pointed by its own settings at a small server
 * on localhost that answers every request with the file of impl/remote/ its path names, and the
 * geo-key type on the local geo-key service. The tests check the request each job sends and the
 * rows it makes of the answer.
 */
public class RemoteEndpointsTest
{
	private static final String FILES = "src/test/resources/com/vellatra/cbinfo/datasource/impl/remote/";
	/**
	 * Port 0 lets the system choose a free port; created in start, stopped in stop.
	 */
	private static HttpServer server;
	private static DatasourceManager dm;
	/** The last request: method, decoded path and query, Authorization header and body. */
	private static String method, uri, auth, body;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each request overwrites the recorded fields, so a check only holds for the last request
		// a command made.
		server.createContext("/", x -> {
			method = x.getRequestMethod();
			// The whole URI, path and query, is decoded, so tests compare plain text such as
			// BBOX=1.0,1.0,5.0,5.0 or the quoted where clause.
			uri = URLDecoder.decode(x.getRequestURI().toString(), "UTF-8");
			auth = x.getRequestHeaders().getFirst("Authorization");
			try (InputStream in = x.getRequestBody())
			{
				body = new String(in.readAllBytes(), "UTF-8");
			}
			String path = x.getRequestURI().getPath();
			// Every path starting with /arest/0/query gets arest.json; any other path, its leading
			// slash cut, names a file under FILES, and a missing file throws before any headers go
			// out.
			byte[] b = Files.readAllBytes(Paths.get(FILES + (path.startsWith("/arest/0/query") ? "arest.json" : path.substring(1))));
			// The exact length is sent so the client reads a fixed-length body.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		// The site starts after the server so test.url can carry the real port.
		dm = TestSite.start("impl/remote.xml",
				"<param name=\"test.url\">http://localhost:" + server.getAddress().getPort() + "</param>\n");
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	private static RowList run(String datasource, String command, Row input) throws Exception
	{
		return (RowList) dm.getDatasource(datasource).execute(command, input);
	}

	/**
	 * Takes four values in the order min x, min y, max x, max y.
	 */
	private static Row extent(String... xyxy)
	{
		return row("min_x_wc", xyxy[0], "min_y_wc", xyxy[1], "max_x_wc", xyxy[2], "max_y_wc", xyxy[3]);
	}

	@Test
	public void wfsGetsFeaturesInTheExtentAndParsesTheirGml() throws Exception
	{
		// The extent goes out as doubles, so "1" arrives as 1.0 in the BBOX.
		RowList rl = run("parcels_wfs", "read-spatial", extent("1", "1", "5", "5"));
		assertTrue(uri, uri.startsWith("/wfs.xml?") && uri.contains("request=GetFeature") && uri.contains("BBOX=1.0,1.0,5.0,5.0")
				&& uri.contains("typename=app:parcel") && uri.contains("srsname=EPSG:25832"));
		assertEquals(2, rl.size());
		assertEquals("A", rl.row(0).column("name").toString());
		assertEquals("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))", rl.row(0).column("shape_wkt").toGeometry().toText());
		assertEquals("POINT (100 100)", rl.row(1).column("shape_wkt").toGeometry().toText());
	}

	@Test
	public void wmsAsksForTheFeatureInfoOfOnePixelAroundThePoint() throws Exception
	{
		// The point 100,200 gives a bbox half a unit each side, 99.5..100.5 and 199.5..200.5, on a
		// 1x1 image whose only pixel is the point.
		RowList rl = run("lakes_wms", "read-point", row("x", "100", "y", "200"));
		assertTrue(uri, uri.contains("request=GetFeatureInfo") && uri.contains("bbox=99.5,199.5,100.5,200.5")
				&& uri.contains("width=1&height=1") && uri.contains("query_layers=lakes") && uri.contains("feature_count=5"));
		assertEquals("Lake", rl.row(0).column("name").toString());
		// For an extent the request is made at its centre: (10+30)/2 = 20 and (20+40)/2 = 30,
		// giving the bbox 19.5..20.5, 29.5..30.5 and the row's point 20 30.
		rl = run("lakes_wms", "read-spatial", extent("10", "20", "30", "40"));
		assertTrue(uri, uri.contains("bbox=19.5,29.5,20.5,30.5"));
		assertEquals("POINT (20 30)", rl.row(0).column("shape_wkt").toGeometry().toText());
	}

	@Test
	public void webServiceIsAskedByGetAndPostAndAnswersXmlOrGeoJson() throws Exception
	{
		// The GET puts q in the query with a trailing &, and the Authorization header value must
		// match exactly.
		RowList rl = run("towns_ws", "read", row("q", "aar"));
		assertEquals("GET /ws.xml?q=aar&", method + " " + uri);
		assertEquals("Basic dTpw", auth);
		assertEquals(2, rl.size());
		assertEquals("Odense", rl.row(1).column("name").toString());
		assertEquals(180000, rl.row(1).column("pop").toDouble(), 0);

		// find sends the query as a POST body while only lang, left empty, stays in the URL.
		rl = run("towns_ws", "find", row("q", "ode"));
		assertEquals("POST <query><q>ode</q></query>", method + " " + body);
		assertEquals("/ws.xml?lang=&", uri);
		assertEquals("Aarhus", rl.row(0).column("name").toString());

		rl = run("towns_ws", "read-geojson", null);
		assertEquals("Aarhus", rl.row(0).column("name").toString());
		assertEquals("POINT (10.2 56.1)", rl.row(0).column("shape_wkt").toGeometry().toText());
	}

	@Test
	public void webServiceReadsTimestampsWithFractionsOrAZoneAndDates() throws Exception
	{
		// Three forms of the at column: a fraction of a second, a Z zone read as UTC, and a date
		// alone read as midnight.
		RowList rl = run("towns_ws", "read-times", null);
		assertEquals(Timestamp.valueOf("2020-05-17 10:15:30.25"), rl.row(0).column("at").toTimestamp());
		assertEquals(Timestamp.from(Instant.parse("2020-05-17T10:15:30Z")), rl.row(1).column("at").toTimestamp());
		assertEquals(Timestamp.valueOf("2020-05-17 00:00:00"), rl.row(2).column("at").toTimestamp());
	}

	@Test
	public void arcgisRestQueriesTheLayerInTheExtent() throws Exception
	{
		// Since every /arest/0/query path gets arest.json, the row values come from that file
		// whatever the parameters; only the request text tests the where, geometry and gdbVersion.
		RowList rl = run("parks_arest", "read-spatial", extent("1", "1", "5", "5"));
		assertTrue(uri, uri.startsWith("/arest/0/query?where=NAME LIKE '%a%'") && uri.contains("&geometry=1.0,1.0,5.0,5.0")
				&& uri.contains("&gdbVersion=v1") && uri.contains("&f=json"));
		assertEquals(1, rl.row(0).column("OBJECTID").toInt());
		assertEquals(100.5, rl.row(0).column("AREA").toDouble(), 0);
		assertEquals("POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0))", rl.row(0).column("shape_wkt").toGeometry().toText());
	}

	@Test
	public void kortforsyningenFeatureInfoAtAPoint() throws Exception
	{
		// As with WMS, the bbox is a unit square centred on the point: 691341 ± 0.5 and 6211246 ±
		// 0.5.
		RowList rl = run("parcels_kms", "read-point", row("x", "691341", "y", "6211246"));
		assertTrue(uri, uri.startsWith("/kms.xml?request=GetFeatureInfo&version=1.1.1&servicename=mat&login=u&password=p")
				&& uri.contains("query_layers=Centroide") && uri.contains("bbox=691340.5,6211245.5,691341.5,6211246.5"));
		assertEquals("12a", rl.row(0).column("matrnr").toString());
	}

	@Test
	public void geoKeysFindsMunicipalitiesByPartialName() throws Exception
	{
		RowList rl = run("municipalities_gk", "read", row("partialMunicipalityName", "Hel*", "regionCode", "1084"));
		assertEquals(1, rl.size());
		assertEquals("0217", rl.row(0).column("municipalityCode").toString());
	}

	@Test
	public void loaderRefusesMisconfiguredEndpointsAndDatasources() throws Exception
	{
		// Each case pairs a datasources XML fragment with a piece of the error message its load
		// must raise.
		String[][] cases = {
				{ "<endpoint name='e' endpointtype='sde2'><server>h</server><port>none</port></endpoint>",
						"Error in endpoint definition 'e'" },
				{ "<endpoint name='e' endpointtype='database'><type>hsqldb</type></endpoint>"
						+ "<datasource name='d' endpoint='e'><table/><sql command='read'>SELECT 1</sql></datasource>",
						"Tablename missing in DB datasource" },
				{ "<endpoint name='e' endpointtype='ws'><service>x</service></endpoint><datasource name='d' endpoint='e'>"
						+ "<command name='read'><outputmapping><columnxpath name='c' type='colour'>c</columnxpath></outputmapping></command></datasource>",
						"The dataype 'colour' is unknown" },
				{ "<endpoint name='e' endpointtype='ws'><service>x</service></endpoint><datasource name='d' endpoint='e'/>",
						"No commands defined" } };
		for (String[] c : cases)
		{
			// A fresh manager per case keeps whatever a case loads out of the shared dm; only the
			// three endpoint types the cases use are registered.
			DatasourceManager fresh = new DatasourceManager();
			for (String type : new String[] { "sde2", "database", "ws" })
				fresh.registerEndpointType(type, dm.getEndpointType(type));
			try
			{
				new DatasourceLoader().load(fresh, new StringBuilder("<datasources>" + c[0] + "</datasources>"), "test");
				// fail throws AssertionError, which the catch below does not take, so a load that
				// succeeds fails the test.
				fail(c[0]);
			}
			catch (Exception e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}

	@Test
	public void geoJsonKeepsTheFractionsOfAColumnWhoseFirstValueIsWhole() throws Exception
	{
		// Row 0's area is whole and row 1's has a fraction, so 304.3 must still come back as read.
		RowList rl = run("towns_ws", "read-geojson", null);
		assertEquals(91, rl.row(0).column("area").toDouble(), 0);
		assertEquals(304.3, rl.row(1).column("area").toDouble(), 0);
	}
}
