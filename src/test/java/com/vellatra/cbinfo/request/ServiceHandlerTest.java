/*
 * Starts the route, distance and SFS servers on free ports, builds the site with parameters and
 * files pointing at them, and runs requests that reach those servers. The ports are known only
 * after each server starts, so all three must run before RequestSite.start writes their addresses,
 * and stop closes them after the class. Other tests use a web server started inside the test, a
 * principal set on the session for SFS permissions, and a process file of the test's own whose sum
 * process comes from SumProcessFactory.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.callLast;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.session.client.Handler;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import distanceservice.DistanceServer;
import sfs.SFSServer;
import webcalc.RouteServer;

/**
 * The handlers of outside services, on the stand-ins of stubs/ started on localhost: the webservice
 * handler's plain GET, the geocode handler on the distance service, the route finder and the
 * nearest finder on the routing server, the SFS handler and its permissions; the school route
 * planner geocoding pupils; and the process handler running a process of a process file.
 */
public class ServiceHandlerTest
{
	private static RouteServer route;
	private static DistanceServer distance;
	private static SFSServer sfs;
	/**
	 * Absolute path of the written routing.xml. The route finder takes it as fr.configfile, and
	 * the nearest finder's config path is derived from it.
	 */
	private static String routeConfig;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getPort.
		route = new RouteServer(0);
		route.start();
		distance = new DistanceServer(0);
		distance.start();
		// The SFS server reads the shipped sfsconfig.xml, whose datasources get-datasources lists
		// later.
		sfs = new SFSServer(new File("src/main/webapp/WEB-INF/config/misc/standard/sfsconfig.xml"), 0);
		sfs.start();
		// routing.xml points cbcalc at the route server's port. sums.xml declares the process type
		// sum, made by SumProcessFactory, and a process xy over the columns x and y.
		RequestSite.start("<param name=\"cbinfo.geocode.distanceservice\">http://localhost:" + distance.getPort() + "/AfstandRemote.asp</param>\n"
				+ "<param name=\"cbinfo.sfs.rest.url.internal\">http://localhost:" + sfs.getPort() + "/sfs/rest</param>\n",
				"WEB-INF/config/misc/test/routing.xml", "<frconfig><connectionparameters><cbcalc server=\"localhost\" port=\"" + route.getPort()
						+ "\" dbname=\"demo\"/></connectionparameters></frconfig>",
				"WEB-INF/config/queries/sums.xml", "<processes><processtype name=\"sum\"><factoryclass>" + SumProcessFactory.class.getName()
						+ "</factoryclass></processtype><process name=\"xy\" processtype=\"sum\" columns=\"x, y\"/></processes>");
		routeConfig = RequestSite.root.resolve("WEB-INF/config/misc/test/routing.xml").toString();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		route.close();
		distance.stop();
		sfs.stop();
	}

	@Test
	public void routesNearestTargetsAndGeocodes() throws Exception
	{
		String sid = RequestSite.session();
		Row found = call("routefinder", "find-route", q("sessionid", sid, "profile", "demo", "fr.configfile", routeConfig,
				"fr.startpointtype", "point", "fr.startpoint", "POINT(575050 6222950)", "fr.endpointtype", "point",
				"fr.endpoint", "POINT(723990 6175990)")).toPComposite().get("fr.result").toRow();
		// Aarhus - Vejle - Odense - Korsoer - Copenhagen on the motorways is faster than the shorter road to Korsoer
		Assert.assertEquals(258.5, Double.parseDouble(found.column("dist").toString().replace(',', '.')), 0);
		// find-route must leave the route in the session's fr-dl-line dynamic layer.
		Assert.assertNotNull(call("session", "get-dynamiclayer", q("sessionid", sid, "dynamiclayer", "fr-dl-line")));
		call("session", "hide-all-dynamiclayers", q("sessionid", sid));
		// After every dynamic layer is hidden, show-route lists the route layers again with row 1,
		// fr-dl-point, marked visible.
		RowList shown = call("routefinder", "show-route", q("sessionid", sid)).toRowList();
		Assert.assertEquals("fr-dl-point", shown.row(1).column("name").toString());
		Assert.assertTrue(shown.row(1).column("visible").toBoolean());

		// The config path is routing.xml's with routing replaced by nearest. That file is written
		// on the next line, before any nearestfinder call needs it.
		String nf = q("sessionid", sid, "profile", "demo", "nf.configfile", routeConfig.replace("routing", "nearest"),
				"nf.startpoint", "POINT(558500 6300000)", "nf.targetdatasource", "demo_places_shp", "nf.searchradius", "200000", "nf.count", "2");
		RequestSite.write(RequestSite.root.resolve("WEB-INF/config/misc/test/nearest.xml"), "<nfconfig><connectionparameters><cbcalc server=\"localhost\" port=\""
				+ route.getPort() + "\" dbname=\"demo\"/></connectionparameters></nfconfig>");
		// get-targets lists all three places inside the 200 km radius, while find-nearest keeps
		// only nf.count of them, 2.
		Assert.assertEquals(3, call("nearestfinder", "get-targets", nf).toRowList().size());
		RowList nearest = call("nearestfinder", "find-nearest", nf).toPComposite().get("nf.found").toRowList();
		Assert.assertEquals(2, nearest.size());
		Assert.assertEquals("Aalborg", nearest.row(0).column("name").toString());
		Assert.assertEquals("Aarhus", nearest.row(1).column("name").toString());
		Assert.assertEquals(78.8, nearest.row(1).column("dist").toDouble(), 0.1);

		// callLast hands the address rows read from demo_addresses to the geocoder, which queries
		// the distance service configured in the site's parameters using the demo uid and pwd.
		PComposite geocoded = callLast("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_addresses", "command", "read"),
				"geocode", "geokod-afstand.dk", q("uid", "demo", "pwd", "demo")).toPComposite().get("geocoderesult").toPComposite();
		// Two addresses come back with points; the first result's WKT is checked, and the first
		// error row carries the address Nowhere.
		Assert.assertEquals(2, geocoded.get("insertcount").toColumn().toInt());
		Assert.assertEquals("POINT (726010.5 6178190.2)", geocoded.get("resultlist").toRowList().row(0).column("shape_wkt").toString());
		Assert.assertEquals("Nowhere", geocoded.get("errorlist").toRowList().row(0).column(0).toString());
	}

	@Test
	public void webserviceSfsAndProcess() throws Exception
	{
		String sid = RequestSite.session();
		// Another site's page as XML
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/spatialmap", ex -> {
			byte[] b = "<rowlist name=\"towns\"><row><col name=\"name\">Vejle</col></row></rowlist>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
		try
		{
			// simple-http-get fetches the URL and parses the reply into a RowList.
			RowList towns = call("webservice", "simple-http-get", q("url", "http://localhost:" + site.getAddress().getPort() + "/spatialmap?page=towns")).toRowList();
			Assert.assertEquals("Vejle", towns.row(0).column("name").toString());
		}
		finally
		{
			// Stopping in finally frees the port even when the assertion fails; the 0 means no
			// wait for open exchanges.
			site.stop(0);
		}
		RowList sfsDatasources = call("sfs", "get-datasources", "").toRowList();
		Assert.assertEquals("demo_places", sfsDatasources.row(0).column("id").toString());
		// The SFS answers the permissions of the user whose ticket the session's principal holds
		CBInfoPrincipal user = new CBInfoPrincipal();
		user.setLongId("demo");
		user.setShortId("demo");
		user.setName("demo");
		user.addAttributes(Collections.singletonMap("_ticket", "demo-ticket"));
		PComposite principal = user.toPCol().toPComposite();
		// A session row with the session id is added to the principal's composite, so
		// set-principal knows which session it belongs to.
		Row session = new RowMetadata("session", new ColumnMetadata[] { new ColumnMetadata("sessionid", 5) }).createRow("session");
		session.column("sessionid").set(sid);
		principal.add(session);
		SimpleRequest setPrincipal = new SimpleRequest("session", "set-principal");
		setPrincipal.setInput(principal);
		// The input is a composite rather than a query string, so the request is built and sent
		// through Handler.call directly.
		Handler.call(setPrincipal);
		String permissions = call("expression", "evaluate", q("sessionid", sid, "expressiontype", "STRING",
				"expression", "getSfSUserPermissions('" + sid + "')")).toColumn().toString();
		// The comma-separated answer is compared as a set, so the order of read and write does not
		// matter.
		Assert.assertEquals(new HashSet<String>(Arrays.asList("read", "write")), new HashSet<String>(Arrays.asList(permissions.split(","))));

		// Process xy of sums combines its x and y columns, and the result must equal their sum:
		// 175000 + 6225000 = 6400000.
		Assert.assertEquals(6400000.0, call("process", "run", q("processfile", "sums", "process", "xy", "x", "175000", "y", "6225000"))
				.toColumn().toDouble(), 0);
		// The near process of the demo process file is given a point and a distance of 60000, and
		// its count of target hits must be 2.
		PComposite near = call("process", "run", q("sessionid", sid, "processfile", "demo", "process", "near", "wkt", "POINT(580000 6190000)",
				"distance", "60000")).toPComposite();
		Assert.assertEquals(2, near.get("targethits").toPComposite().get("presentation").toPComposite().get("count").toColumn().toInt());
	}

	@Test
	public void pupilsAreGeocodedByTheirAddress() throws Exception
	{
		String sid = RequestSite.session();
		// geokod-elever works on municipality 0101's pupils, reading and updating skolegis_elever
		// and reading skolegis_geokod through the named commands; the read afterwards shows the
		// results.
		call("skolegis", "geokod-elever", q("sessionid", sid, "komkode", "0101", "elevdatasource", "skolegis_elever", "elevreadcommand", "read",
				"elevupdatecommand", "update", "elevupdateerrorcommand", "update-error", "geokoddatasource", "skolegis_geokod", "geokodreadcommand", "read"));
		RowList pupils = call("datasource", "execute-command", q("sessionid", sid, "datasource", "skolegis_elever", "command", "read", "komkode", "0101")).toRowList();
		// house number 09 is 9
		Assert.assertEquals("POINT (726010.5 6178190.2)", pupils.row(0).column("shape_wkt").toString());
		// The second pupil has no geometry and an error text, and the third is reported as missing
		// a house number.
		Assert.assertNull(pupils.row(1).column("shape_wkt").toGeometry());
		Assert.assertTrue(pupils.row(1).column("adressefejl").toString().contains("ingen data"));
		Assert.assertEquals("Husnr mangler", pupils.row(2).column("adressefejl").toString());
	}

	@Test
	public void pupilFileIsReadFromAFolderWhoseNameHoldsAQuote() throws Exception
	{
		// The folder name O'Hare holds a quote; the file has the header and one pupil row.
		File in = RequestSite.root.resolve("WEB-INF/data/O'Hare/elever.csv").toFile();
		RequestSite.write(in.toPath(), "cprnr;fornavn;efternavn;adresse1;postnr;komkode;skoledistrikt;klassetrin;skolenavn;husnr;vejkode;bynavn;klassetype;skolekode\n"
				+ "00001;Ida;Holm;Odensegade 09;2100;;;;;;;;;\n");
		File out = RequestSite.root.resolve("work/tmp/anonym.csv").toFile();
		// The call must return the plain message with the output path and a count of 0, not fail
		// on the quoted folder name.
		Assert.assertEquals("Outputfil: " + out.getPath() + ", antal elever: 0", call("skolegis", "anonymiser-elevfil",
				q("sessionid", RequestSite.session(), "inputfil", in.getPath(), "outputfil", out.getPath())).toColumn().toString());
	}

	@Test
	public void missingParametersAreRefused() throws Exception
	{
		try
		{
			// processfile is given but process is not, so the error must name process.
			call("process", "run", q("processfile", "sums"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("'process' missing"));
		}
		try
		{
			// find-nearest without nf.targetdatasource must be refused with that parameter named.
			call("nearestfinder", "find-nearest", q("nf.startpoint", "POINT(0 0)"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("nf.targetdatasource"));
		}
	}
}
