/*
 * Tests UploadData.upload end to end. A Jetty server on a free port wraps it in a servlet at
 * /upload, post builds a multipart body by hand from the files in RES, and answers are parsed as
 * JSON. Each test opens a session for a user through UserdataSite, uploads, reads the new table
 * back through the datasource handler, and checks its geometry type in userdata_catalog with
 * direct SQL. The last test covers refusals, the size limit, and that failed imports leave no
 * catalog entry, no table and no temporary files.
 */
package com.vellatra.cbinfo.request.userdata;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.RequestSite;
import com.vellatra.cbinfo.request.server.userdata.UploadData;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads of user data files (UploadData.upload, as the upload JSP calls it, in a Jetty of the test)
 * into the userdata module's PostGIS endpoint.
 */
public class UploadDataTest
{
	/**
	 * A relative path resolved against the working directory, so these tests must run from the
	 * project root.
	 */
	private static final String RES = "src/test/resources/com/vellatra/cbinfo/request/userdata/";
	/**
	 * server and url are set once in start and shared by every test. stop checks server for null
	 * because UserdataSite.start can abort through Assume before the server is made, and the
	 * after-class method still runs.
	 */
	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception
	{
		UserdataSite.start("");
		// Port 0 asks for any free port. The real port is read from the first connector once the
		// server has started.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet()
		{
			@Override
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
			{
				try
				{
					// Out wraps the response's writer, so whatever upload prints becomes the HTTP
					// body that post returns.
					UploadData.upload(request, response, new Out(response.getWriter()));
				}
				catch (Throwable e)
				{
					// Any throwable becomes text in the body instead of a server error, so post
					// still returns normally. The size-limit check searches this text for the
					// exception's name.
					response.getWriter().print("thrown: " + e);
				}
			}
		}), "/upload");
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/upload";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/**
	 * Posts the form fields (name, value, ...) and files of RES as one multipart body; a file is
	 * sent under its own name, or "name=file" under another.
	 */
	static String post(String[] fields, String... files) throws Exception
	{
		// nanoTime makes it unlikely that the boundary also appears inside a file's bytes.
		String boundary = "----b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields holds name and value in turn, so its length must be even. An odd length ends in
		// an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		for (String f : files)
		{
			// Appending "=f" guarantees a second element. "roads.shp" splits to [roads.shp,
			// roads.shp]. "towns.txt=towns.csv" splits to four parts whose index 0 is towns.txt,
			// the name sent, and index 1 is towns.csv, the file read from RES.
			String[] nameAndFile = (f + "=" + f).split("=");
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + nameAndFile[0]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(Files.readAllBytes(Paths.get(RES + nameAndFile[1])));
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries two trailing dashes that end the multipart body.
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Writing to the output stream turns the request into a POST.
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = con.getOutputStream())
		{
			body.writeTo(out);
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// getInputStream throws on an HTTP error status. The servlet's catch turns upload's
		// failures into body text instead.
		try (InputStream in = con.getInputStream())
		{
			in.transferTo(answer);
		}
		return answer.toString("UTF-8");
	}

	/**
	 * An answer that is not JSON, such as the servlet's "thrown:" text, is rethrown with the whole
	 * answer as the message, so the failing test shows what the server said.
	 */
	private static JSONObject upload(String[] fields, String... files) throws Exception
	{
		String answer = post(fields, files);
		try
		{
			return new JSONObject(answer);
		}
		catch (Exception e)
		{
			throw new Exception(answer, e);
		}
	}

	private static RowList read(String sid, String datasource) throws Exception
	{
		// Reads every row of the user's uploaded datasource in the given session.
		return call("datasource", "execute-command", q("sessionid", sid, "datasource", datasource, "command", "read")).toRowList();
	}

	@Test
	public void csvFileIsUploaded() throws Exception
	{
		// The asserts expect the display name lowercased into both ids: "Towns" becomes datasource
		// userdata.<user>.towns and table <user>_towns.
		String sid = UserdataSite.session("cai");
		JSONObject answer = upload(new String[] { "sessionid", sid, "displayname", "Towns", "temp", "0" }, "towns.csv");
		Assert.assertTrue(answer.toString(), answer.getBoolean("success"));
		Assert.assertEquals("cai_towns", answer.getJSONObject("datasource").getString("tablename"));
		RowList rl = read(sid, "userdata.cai.towns");
		Assert.assertEquals(2, rl.size());
		Assert.assertEquals("Odense", rl.row(1).column("name").toString());
		Assert.assertEquals(180000, rl.row(1).column("pop").toInt());
		Assert.assertEquals("POINT (588000 6140000)", rl.row(1).column("shape_wkt").toGeometry().toText());
		// The geometry type is read straight from PostgreSQL. For a CSV it is the plain "POINT",
		// unlike the "geometry.point" form the GPX uploads below are expected to give.
		Assert.assertEquals("POINT", UserdataSite.sql("select geometrytype from userdata_catalog where id = 'userdata.cai.towns'"));
	}

	@Test
	public void gpxFilesOfBothVersionsAreUploaded() throws Exception
	{
		String sid = UserdataSite.session("cai");
		// convertToPoints false keeps the track as lines, which is why the catalogue records a
		// multilinestring.
		Assert.assertTrue(upload(new String[] { "sessionid", sid, "displayname", "Run", "convertToPoints", "false" }, "track.gpx").getBoolean("success"));
		Row run = read(sid, "userdata.cai.run").row(0);
		Assert.assertEquals("Morning run", run.column("name").toString());
		// lon/lat 10.2/56.15 in the data's EPSG:25832
		Coordinate start = run.column("shape_wkt").toGeometry().getCoordinates()[0];
		// The delta of 1 lets the reprojected coordinates differ from the expected values by up to
		// one unit.
		Assert.assertEquals(574549, start.x, 1);
		Assert.assertEquals(6223423, start.y, 1);
		Assert.assertEquals("geometry.multilinestring", UserdataSite.sql("select geometrytype from userdata_catalog where id = 'userdata.cai.run'"));

		// GPX 1.0 (the 1.1 binding refuses it)
		Assert.assertTrue(upload(new String[] { "sessionid", sid, "displayname", "Stops" }, "stops.gpx").getBoolean("success"));
		Row stop = read(sid, "userdata.cai.stops").row(0);
		Assert.assertEquals("Harbour", stop.column("name").toString());
		Assert.assertEquals(12.5, stop.column("elevation").toDouble(), 0);
		Assert.assertEquals("geometry.point", UserdataSite.sql("select geometrytype from userdata_catalog where id = 'userdata.cai.stops'"));
	}

	@Test
	public void shapefileAndTabFileAreUploadedWithOgr2ogr() throws Exception
	{
		String sid = UserdataSite.session("cai");
		// A shapefile needs its .shp, .shx and .dbf in the same post, each sent as its own file
		// part.
		Assert.assertTrue(upload(new String[] { "sessionid", sid, "displayname", "Roads" }, "roads.shp", "roads.shx", "roads.dbf").getBoolean("success"));
		Row road = read(sid, "userdata.cai.roads").row(0);
		Assert.assertEquals("Ringvej", road.column("name").toString());
		Assert.assertEquals("MULTILINESTRING ((575000 6223000, 576000 6224000))", road.column("shape_wkt").toGeometry().toText());
		Assert.assertEquals("MULTILINESTRING", UserdataSite.sql("select geometrytype from userdata_catalog where id = 'userdata.cai.roads'"));

		// The TAB set is sent the same way, as four parts sharing one base name.
		Assert.assertTrue(upload(new String[] { "sessionid", sid, "displayname", "Parks" }, "parks.tab", "parks.dat", "parks.id", "parks.map").getBoolean("success"));
		Row park = read(sid, "userdata.cai.parks").row(0);
		Assert.assertEquals("Mindeparken", park.column("name").toString());
		Assert.assertEquals("POLYGON", UserdataSite.sql("select geometrytype from userdata_catalog where id = 'userdata.cai.parks'"));
	}

	@Test
	public void uploadsAreRefusedAndFailedImportsUndone() throws Exception
	{
		String sid = UserdataSite.session("dan");
		String[] fields = { "sessionid", sid, "displayname", "Bad" };
		// Each refusal is checked by its message alone. "towns.txt=towns.csv" sends CSV content
		// under a .txt name, which carries no supported extension.
		Assert.assertEquals("No supported file formats in the uploaded file set", upload(fields, "towns.txt=towns.csv").getString("message"));
		Assert.assertEquals("Some required files are missing (.shp, .shx, .dbf must be present)", upload(fields, "roads.shp").getString("message"));
		// "parks.dbf=roads.dbf" sends the roads .dbf under the parks name, so the contents are
		// valid but the base names differ.
		Assert.assertEquals("All files must have the same basename", upload(fields, "roads.shp", "parks.dbf=roads.dbf").getString("message"));
		Assert.assertEquals("Invalid session id", upload(new String[] { "sessionid", "nosuch", "displayname", "Bad" }, "towns.csv").getString("message"));

		Assert.assertEquals("Error importing file: CSV file is empty", upload(fields, "empty.csv").getString("message"));
		// CSV content sent under a .gpx name must fail to import. Only the message prefix is
		// fixed, since the rest comes from the parser.
		JSONObject failed = upload(fields, "bad.gpx=towns.csv");
		Assert.assertFalse(failed.getBoolean("success"));
		Assert.assertTrue(failed.getString("message"), failed.getString("message").startsWith("Error importing file: "));
		// waypoints with a track (GPX 1.0, then 1.1), the lines kept as lines: refused, not imported without the waypoints
		Assert.assertEquals("Error importing file: Waypoints can only be imported together with tracks or routes when lines are converted to points.",
				upload(new String[] { "sessionid", sid, "displayname", "Bad", "convertToPoints", "false" }, "mixed.gpx").getString("message"));
		Assert.assertEquals("Error importing file: Waypoints can only be imported together with tracks or routes when lines are converted to points.",
				upload(new String[] { "sessionid", sid, "displayname", "Bad", "convertToPoints", "false" }, "mixed.gpx=mixed11.gpx").getString("message"));
		// Every upload in this test ran as one user under the display name Bad. So neither a
		// catalogue row for that user nor a <user>_bad table may remain.
		Assert.assertNull(UserdataSite.sql("select 1 from userdata_catalog where userid = 'dan'"));
		Assert.assertNull(UserdataSite.sql("select 1 from pg_tables where tablename = 'dan_bad'"));

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		// With the limit at 0 the answer is expected to contain SizeLimitExceededException. post
		// is used here because that text need not be JSON. The finally puts 1000 back even when
		// the assert fails.
		param.setLocalStringValue("cbinfo.userdata.maxupload", "0");
		try
		{
			Assert.assertTrue(post(fields, "towns.csv").contains("SizeLimitExceededException"));
		}
		finally
		{
			param.setLocalStringValue("cbinfo.userdata.maxupload", "1000");
		}
		// every upload's temporary files are gone
		Assert.assertArrayEquals(new String[0], RequestSite.root.resolve("work/tmp").toFile().list((d, n) -> n.startsWith("userdata-")));
	}

	/** The JspWriter a JSP hands on: each print goes to the response. */
	static class Out extends JspWriter
	{
		/**
		 * Every write, print and println goes straight to the wrapped writer. With NO_BUFFER
		 * nothing is held back, so clear and clearBuffer have nothing to drop and getRemaining is
		 * 0.
		 */
		private final PrintWriter w;

		Out(PrintWriter w)
		{
			// NO_BUFFER is JspWriter's own buffer-size constant, and true sets autoFlush.
			super(NO_BUFFER, true);
			this.w = w;
		}

		public void write(char[] c, int off, int len) { w.write(c, off, len); }
		public void newLine() { w.println(); }
		public void print(boolean b) { w.print(b); }
		public void print(char c) { w.print(c); }
		public void print(int i) { w.print(i); }
		public void print(long l) { w.print(l); }
		public void print(float f) { w.print(f); }
		public void print(double d) { w.print(d); }
		public void print(char[] s) { w.print(s); }
		public void print(String s) { w.print(s); }
		public void print(Object o) { w.print(o); }
		public void println() { w.println(); }
		public void println(boolean b) { w.println(b); }
		public void println(char c) { w.println(c); }
		public void println(int i) { w.println(i); }
		public void println(long l) { w.println(l); }
		public void println(float f) { w.println(f); }
		public void println(double d) { w.println(d); }
		public void println(char[] s) { w.println(s); }
		public void println(String s) { w.println(s); }
		public void println(Object o) { w.println(o); }
		public void clear() { }
		public void clearBuffer() { }
		public void flush() { w.flush(); }
		public void close() { w.close(); }
		public int getRemaining() { return 0; }
	}
}
