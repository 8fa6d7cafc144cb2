package com.vellatra.cbinfo.request.userdata;

import com.vellatra.cbinfo.request.RequestSite;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.session.client.Handler;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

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

import org.junit.Assume;

/**
 * The shipped site (RequestSite) with its userdata module on the PostgreSQL of the test (PGHOST,
 * PGPORT, PGDATABASE, PGUSER, PGPASSWORD; skipped when no server answers): the catalogue is made
 * from the module's userdata.sql if missing, and the tables and entries of the tests' users are
 * dropped.
 */
public class UserdataSite
{
	/** The users of the tests. */
	static final String USERS = "anna|bo|cai|dan";
	static String pgUrl, pgUser, pgPwd;

	static String setting(String name, String dflt)
	{
		String s = System.getProperty(name, System.getenv(name));
		return s == null || s.equals("") ? dflt : s;
	}

	/** @param params more param lines for the site */
	public static void start(String params) throws Exception
	{
		String host = setting("PGHOST", "localhost"), port = setting("PGPORT", "5432"), db = setting("PGDATABASE", "cbinfotest");
		pgUser = setting("PGUSER", "cbinfo");
		pgPwd = setting("PGPASSWORD", "cbinfo");
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 2000);
		}
		catch (Exception e)
		{
			Assume.assumeNoException("PostgreSQL answers", e);
		}
		pgUrl = "jdbc:postgresql://" + host + ":" + port + "/" + db;
		try (Connection c = DriverManager.getConnection(pgUrl, pgUser, pgPwd); Statement st = c.createStatement())
		{
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = st.executeQuery("select tablename from pg_tables where tablename ~ '^(" + USERS + ")_'"))
			{
				while (rs.next())
					tables.add(rs.getString(1));
			}
			for (String t : tables)
				st.execute("drop table " + t);
			st.execute(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config/modules/userdata/userdata.sql")), "UTF-8"));
			st.execute("delete from userdata_catalog where userid ~ '^(" + USERS + ")$'");
		}
		RequestSite.start("<param name=\"module.userdata.db.connect\">" + host + ":" + port + "/" + db + "</param>\n"
				+ "<param name=\"module.userdata.db.user\">" + pgUser + "</param><param name=\"module.userdata.db.pwd\">" + pgPwd + "</param>\n" + params);
	}

	/** A new session whose principal is the user of the given short id, set as the servlet sets it. */
	public static String session(String user) throws Exception
	{
		String sid = RequestSite.session();
		CBInfoPrincipal p = new CBInfoPrincipal();
		p.setLongId(user);
		p.setShortId(user);
		p.setName(user);
		PComposite principal = p.toPCol().toPComposite();
		Row session = new RowMetadata("session", new ColumnMetadata[] { new ColumnMetadata("sessionid", 5) }).createRow("session");
		session.column("sessionid").set(sid);
		principal.add(session);
		SimpleRequest req = new SimpleRequest("session", "set-principal");
		req.setInput(principal);
		Handler.call(req);
		return sid;
	}

	/** The first column of the first row of a query on the test's database, or null. */
	static String sql(String query) throws Exception
	{
		try (Connection c = DriverManager.getConnection(pgUrl, pgUser, pgPwd); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
