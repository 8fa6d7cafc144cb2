/*
 * Exercises the system handler's admin operations on a site started with no extra params. The
 * tests set and read back a parameter, and list the profiles, versions and active sessions. They
 * fill three WMS statistics directly through GlobalRessources and expect one reset to empty all of
 * them. They run a request log with a request filter and then session filters, and parse the XML
 * it wrote. Finally they check the site download zips and that an unknown subrequest is refused by
 * name.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system handler's admin operations: a parameter set and read back, the site's profiles, the
 * versions of the programs the settings point at, the XML request log and the site download.
 */
public class SystemHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		RequestSite.start("");
	}

	@Test
	public void parametersProfilesAndVersions() throws Exception
	{
		// The value set here is read back by name on the next line, where getparam answers with a
		// single column.
		call("system", "setparam", q("name", "cbinfo.demo.greeting", "value", "hello"));
		Assert.assertEquals("hello", call("system", "getparam", q("name", "cbinfo.demo.greeting")).toColumn().toString());

		RowList profiles = call("system", "profiles", "").toRowList();
		// Only the first profile row is checked, so demo must be listed first.
		Assert.assertEquals("demo", profiles.row(0).column("Profile").toString());

		RowList version = call("system", "version", "").toRowList();
		String mapserv = null, spatialmap = null;
		// Rows are matched by their Name column, not by position, so the order of the version list
		// does not matter. A missing row leaves its value null and fails the assert below.
		for (int i = 0; i < version.size(); i++)
			if (version.row(i).column("Name").toString().equals("Mapserver Renderer"))
				mapserv = version.row(i).column("Value").toString();
			else if (version.row(i).column("Name").toString().equals("SpatialMap version"))
				spatialmap = version.row(i).column("Value").toString();
		Assert.assertEquals("/usr/bin/mapserv", mapserv);
		Assert.assertEquals("3.12.2 (2017-01-27)", spatialmap);

		// The sessions with their active requests (a copy of the session list): one session at least
		RowList active = call("system", "activerequests", "").toRowList();
		Assert.assertTrue(active.size() > 0);
		// The id must read as a positive long. The raw text is given as the message so a failure
		// shows it.
		Assert.assertTrue(active.row(0).column("Sessionid").toString(), active.row(0).column("Sessionid").toLong() > 0);
	}

	@Test
	public void wmsStatsResetClearsAllThree() throws Exception
	{
		GlobalRessources g = GlobalRessources.getInstance();
		// All three statistics get an entry under the same key, so a reset that missed any one of
		// them would leave a non-empty list.
		g.getWmsLayersStat().update("places: places", 0.1);
		g.getWmsLayerTiledStat().update("places: places", 0.1);
		g.getWmsLayerNonTiledStat().update("places: places", 0.1);
		call("system", "wmsstatsreset", "");
		// Each operation answers with a composite whose first element is the row list. The
		// operation name is the assertion message, so a failure names the statistic left filled.
		for (String op : new String[] { "wmsstats", "wmsstatstiled", "wmsstatsnontiled" })
			Assert.assertEquals(op, 0, call("system", op, "").toPComposite().get(0).toRowList().size());
	}

	@Test
	public void requestLogWritesTheRequestsThatPassItsFilters() throws Exception
	{
		String s1 = RequestSite.session(), s2 = RequestSite.session();
		String read = q("datasource", "demo_places", "command", "read");
		call("system", "requestlogstart", "");
		// An empty input filter with the "datasource" request filter should keep the expression
		// call below out of the log, and the failed read should go in.
		call("system", "requestlogfilter", q("inputfilter", "", "requestfilter", "datasource"));
		call("datasource", "execute-command", read);
		call("expression", "evaluate", q("expression", "'not logged'"));
		try
		{
			call("datasource", "execute-command", q("datasource", "nosuch", "command", "read"));
			Assert.fail();
		}
		catch (Exception e)
		{
		}
		// The admin's session filter sets the session id; the older console an expression.
		call("system", "filtersession", q("sessionid", s1));
		call("datasource", "execute-command", read + "&" + q("sessionid", s1));
		call("datasource", "execute-command", read + "&" + q("sessionid", s2));
		call("system", "requestlogfilter", q("inputfilter", "sessionid='" + s2 + "'", "requestfilter", "datasource"));
		call("datasource", "execute-command", read + "&" + q("sessionid", s1));
		call("datasource", "execute-command", read + "&" + q("sessionid", s2));
		call("system", "requestlogstop", "");

		// The first file in the listing is taken, since this is the only test that starts a log.
		String file = call("system", "requestloglisting", "").toRowList().row(0).column(0).toString();
		String log = call("system", "xmlfile", q("file", file)).toColumn().toString();
		Assert.assertFalse(log, log.contains("not well-formed"));
		// Group 1 captures the handler attribute of each simplerequest element, and group 2
		// captures a braced session id standing alone as element text. Taken in document order
		// they build the string compared below. For example, a datasource request followed by s1's
		// id adds " datasource:s1".
		Matcher m = Pattern.compile("<simplerequest[^>]* handler=\"(\\w+)\"|>(\\{[-\\w]+\\})<").matcher(log);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			sb.append(m.group(1) != null ? " " + m.group(1) : m.group(2).equals(s1) ? ":s1" : ":s2");
		Assert.assertEquals(" system datasource datasource datasource:s1 datasource:s2", sb.toString());
		// The failed request is logged with its fault
		Assert.assertTrue(log, log.contains("<fault>Error executing command 'read' on datasource 'nosuch'."));
	}

	@Test
	public void siteDownloadZipsTheFoldersThatExist() throws Exception
	{
		// The site's config and logs folders (beside the webapp) are missing here: their zips hold only the marker
		RowList files = call("system", "downloadsite", "").toRowList();
		// Seven files are expected, but only the first two are opened. Row 0 must contain
		// config/cbinfo.xml, and row 1, the zip of the absent config folder, holds only the marker
		// entry.
		Assert.assertEquals(7, files.size());
		try (ZipFile spm = new ZipFile(files.row(0).column("File").toString());
				ZipFile config = new ZipFile(files.row(1).column("File").toString()))
		{
			Assert.assertNotNull(spm.getEntry("config/cbinfo.xml"));
			Assert.assertNotNull(config.getEntry("empty-directory-marker"));
		}
	}

	@Test
	public void unknownSubrequestIsRefused() throws Exception
	{
		try
		{
			// The unknown name is a subrequest of a known handler, unlike the unknown handler that
			// SessionHandlerTest checks.
			call("system", "nosuch", "");
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
