/*
 * Probes each database server with a plain socket connect, recreates the test tables on those that
 * answer, then starts one test site for the whole class with the connection settings passed as
 * test.* params in cbinfo.xml. The PostgreSQL and MariaDB tests check the pg and my flags through
 * Assume and are skipped when their server is down; the HSQLDB and mapfile tests have no such
 * guard. The row helper builds the input rows that the other endpoint tests also import.
 */
package com.vellatra.cbinfo.datasource.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.datasource.TestSite;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database endpoint types (impl/database.xml) on servers made for the test. PostgreSQL (with
 * PostGIS) and MariaDB are the ones CI starts on localhost; host, port, database, user and
 * password come from the system properties or environment variables PGHOST, PGPORT, PGDATABASE,
 * PGUSER, PGPASSWORD and MYSQL_HOST, MYSQL_TCP_PORT, MYSQL_DATABASE, MYSQL_USER, MYSQL_PWD. A test
 * whose server does not answer is skipped.
 */
public class DatabaseEndpointsTest
{
	/**
	 * Set once in start; every test shares this manager and the tables behind it.
	 */
	private static DatasourceManager dm;
	/**
	 * True when the PostgreSQL port took a TCP connection within two seconds; nothing checks the
	 * login or PostGIS.
	 */
	private static boolean pg;
	private static boolean my;

	/**
	 * A system property wins over the environment variable of the same name; if both are missing
	 * or empty the default is used, so PGPORT set to "" gives "5432".
	 */
	static String setting(String name, String dflt)
	{
		String s = System.getProperty(name, System.getenv(name));
		return s == null || s.equals("") ? dflt : s;
	}

	/**
	 * Only opens a TCP connection, waiting at most 2000 ms; any failure, including a port that is
	 * not a number, returns false. A server that accepts the connection but refuses the login
	 * still counts as answering, and then start throws from sql.
	 */
	static boolean answers(String host, String port)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 2000);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Runs the statements in order on one connection with the driver's default auto-commit, so
	 * each takes effect on its own; the first failing one throws and the rest are skipped.
	 */
	private static void sql(String url, String user, String pwd, String... statements) throws Exception
	{
		try (Connection c = DriverManager.getConnection(url, user, pwd); Statement st = c.createStatement())
		{
			for (String s : statements)
				st.execute(s);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		String pgHost = setting("PGHOST", "localhost"), pgPort = setting("PGPORT", "5432");
		String pgDb = setting("PGDATABASE", "cbinfotest"), pgUser = setting("PGUSER", "cbinfo"), pgPwd = setting("PGPASSWORD", "cbinfo");
		String myHost = setting("MYSQL_HOST", "localhost"), myPort = setting("MYSQL_TCP_PORT", "3306");
		String myDb = setting("MYSQL_DATABASE", "cbinfotest"), myUser = setting("MYSQL_USER", "cbinfo"), myPwd = setting("MYSQL_PWD", "cbinfo");
		pg = answers(pgHost, pgPort);
		my = answers(myHost, myPort);
		// Dropping and recreating the tables gives every run the same rows: parcel A covers 0..10
		// and B covers 100..110, both in EPSG 25832, and the doubled quote stores the owner
		// O'Neill.
		if (pg)
			sql("jdbc:postgresql://" + pgHost + ":" + pgPort + "/" + pgDb, pgUser, pgPwd,
					"DROP TABLE IF EXISTS notes", "CREATE TABLE notes (id int, text varchar(40))",
					"DROP TABLE IF EXISTS parcels",
					"CREATE TABLE parcels (gid serial primary key, name varchar(40), owner varchar(40), geom geometry(Polygon, 25832))",
					"INSERT INTO parcels (name, owner, geom) VALUES ('A', 'O''Neill', ST_GeomFromText('POLYGON((0 0,10 0,10 10,0 10,0 0))', 25832)),"
							+ " ('B', 'Smith', ST_GeomFromText('POLYGON((100 100,110 100,110 110,100 110,100 100))', 25832))");
		if (my)
			sql("jdbc:mysql://" + myHost + ":" + myPort + "/" + myDb, myUser, myPwd,
					"DROP TABLE IF EXISTS notes", "CREATE TABLE notes (id int, text varchar(40))");
		// A new directory per run, so the HSQLDB file database starts empty and the create in the
		// hsqldb test meets no old table.
		Path hsql = Files.createTempDirectory("hsql");
		// The params are written whether or not a server answers; test.pg.noport names the same
		// database without a port.
		dm = TestSite.start("impl/database.xml",
				"<param name=\"test.hsqldb.file\">" + hsql + "/db</param>\n"
				+ "<param name=\"test.pg\">" + pgHost + ":" + pgPort + "/" + pgDb + "</param>\n"
				+ "<param name=\"test.pg.noport\">" + pgHost + "/" + pgDb + "</param>\n"
				+ "<param name=\"test.pg.user\">" + pgUser + "</param><param name=\"test.pg.pwd\">" + pgPwd + "</param>\n"
				+ "<param name=\"test.my\">" + myHost + ":" + myPort + "/" + myDb + "</param>\n"
				+ "<param name=\"test.my.user\">" + myUser + "</param><param name=\"test.my.pwd\">" + myPwd + "</param>\n");
	}

	/**
	 * Reads the arguments as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name.
	 */
	static Row row(String... nameValues)
	{
		Param p = new Param();
		for (int i = 0; i < nameValues.length; i += 2)
			p.set(nameValues[i], nameValues[i + 1]);
		return p.toRow();
	}

	/**
	 * The cast limits this helper to commands that answer with a RowList; extract and
	 * mapfile-datasource are called on the datasource directly.
	 */
	private static RowList run(String datasource, String command, Row input) throws Exception
	{
		return (RowList) dm.getDatasource(datasource).execute(command, input);
	}

	@Test
	public void hsqldbTableIsCreatedWrittenAndReadWithBoundValues() throws Exception
	{
		// The apostrophe in the text checks that the value reaches the database and comes back
		// intact.
		run("notes_hsql", "create", null);
		run("notes_hsql", "write", row("id", "1", "text", "it's first"));
		run("notes_hsql", "write", row("id", "2", "text", "second"));
		// The LIKE pattern %first matches only row 1, whose text ends with first.
		RowList rl = run("notes_hsql", "read", row("pattern", "%first"));
		assertEquals(1, rl.size());
		assertEquals("it's first", rl.row(0).column("text").toString());
	}

	@Test
	public void postgresRunsATransactionThenReads() throws Exception
	{
		Assume.assumeTrue("PostgreSQL answers", pg);
		// The assertions expect only the last replaced row, eight, to be read back.
		run("notes_pg", "replace", row("id", "7", "text", "seven"));
		run("notes_pg", "replace", row("id", "8", "text", "eight"));
		RowList rl = run("notes_pg", "read", row("id", "0"));
		assertEquals(1, rl.size());
		assertEquals("eight", rl.row(0).column("text").toString());
	}

	@Test
	public void mysqlWritesAndReads() throws Exception
	{
		Assume.assumeTrue("MariaDB answers", my);
		// notes was recreated empty in start and only this test writes it, so the read sees
		// exactly the one row with id 3.
		run("notes_my", "write", row("id", "3", "text", "three"));
		RowList rl = run("notes_my", "read", null);
		assertEquals(1, rl.size());
		assertEquals(3, rl.row(0).column("id").toInt());
	}

	@Test
	public void postgisReadsByExtentAndExtractsWithOgr2ogr() throws Exception
	{
		Assume.assumeTrue("PostgreSQL answers", pg);
		// Both seeded parcels come back unfiltered; the box 1..5 below lies inside A only.
		assertEquals(2, run("parcels_pgis", "read", null).size());
		RowList rl = run("parcels_pgis", "read-spatial", row("min_x_wc", "1", "min_y_wc", "1", "max_x_wc", "5", "max_y_wc", "5"));
		assertEquals(1, rl.size());
		assertEquals("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))", rl.row(0).column("geom").toGeometry().toText());
		// The mapfile data line must name the geometry column, the gid key and SRID 25832 of the
		// parcels table.
		String mapfile = dm.getDatasource("parcels_pgis").execute("mapfile-datasource", null).toString();
		assertTrue(mapfile, mapfile.contains("<data>geom from parcels USING UNIQUE gid USING srid=25832</data>"));
		// a table without its own geometry column is filtered by the datasource's geometry column
		rl = run("parcels_pgis_dsgeom", "read-spatial", row("min_x_wc", "1", "min_y_wc", "1", "max_x_wc", "5", "max_y_wc", "5"));
		assertEquals(1, rl.size());

		// Skipped rather than failed when ogr2ogr is not at /usr/bin; the spatial reads above have
		// run by then.
		Assume.assumeTrue("ogr2ogr is installed", new File("/usr/bin/ogr2ogr").exists());
		File out = new File(TestSite.root.toFile(), "parcels.json");
		Row extract = row("exe", "/usr/bin/ogr2ogr", "dest_format", "GeoJSON", "dest_name", out.getPath());
		dm.getDatasource("parcels_db").execute("extract", extract);
		String json = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(json, json.contains("\"name\": \"A\"") && !json.contains("\"name\": \"B\""));

		// the row value fills the quoted parameter of the datasource's where as one string
		File owned = new File(TestSite.root.toFile(), "parcels_owner.json");
		dm.getDatasource("parcels_pgis_owner").execute("extract", row("exe", "/usr/bin/ogr2ogr", "dest_format", "GeoJSON", "dest_name", owned.getPath(), "owner", "O'Neill"));
		json = new String(Files.readAllBytes(owned.toPath()), "UTF-8");
		assertTrue(json, json.contains("\"name\": \"A\"") && !json.contains("\"name\": \"B\""));
	}

	@Test
	public void postgresExtractsWithOgr2ogrThroughAUrlWithoutPort() throws Exception
	{
		// A URL without a port reaches the server only on its default port, so the test is skipped
		// whenever PGPORT names another one.
		Assume.assumeTrue("PostgreSQL answers on its default port", pg && setting("PGPORT", "5432").equals("5432"));
		Assume.assumeTrue("ogr2ogr is installed", new File("/usr/bin/ogr2ogr").exists());
		File out = new File(TestSite.root.toFile(), "parcels_noport.json");
		Row extract = row("exe", "/usr/bin/ogr2ogr", "dest_format", "GeoJSON", "dest_name", out.getPath());
		dm.getDatasource("parcels_db_noport").execute("extract", extract);
		String json = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(json, json.contains("\"name\": \"A\"") && !json.contains("\"name\": \"B\""));
	}

	@Test
	public void oracleAndSqlServerGiveTheirMapserverConnections() throws Exception
	{
		// No Oracle or SQL Server is probed, so the mapfile text for these two datasources must
		// come without a live server.
		String ora = dm.getDatasource("parcels_ora").execute("mapfile-datasource", null).toString();
		assertTrue(ora, ora.contains("<connection>gis/gis@XE</connection>\n<data>GEOM from PARCELS USING UNIQUE ID SRID 25832</data>"));
		String ms = dm.getDatasource("parcels_mssql").execute("mapfile-datasource", null).toString();
		assertTrue(ms, ms.contains("<connection>server=localhost,1433;uid=gis;pwd=gis;;database=gis;Integrated Security=false</connection>"));
		assertTrue(ms, ms.contains("<data>geom from dbo.parcels  using unique id using srid=25832</data>"));
	}
}
