/*
 * Checks datasources whose definitions wrap other datasources' rows in actions such as filters,
 * joins, column changes, aggregation, union and logging, and the messages the loader gives for
 * definitions it refuses. read runs a named datasource's "read" command with an optional parameter
 * string. loadError writes a definitions fragment to a new file under the site root, loads it with
 * a new DatasourceLoader into the shared manager and returns the exception message, failing the
 * test if loading succeeds.
 */
package com.vellatra.cbinfo.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.RowList;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the loader builds from a datasource definition (the actions that wrap a datasource's rows)
 * and the definitions it refuses.
 */
public class DatasourceLoaderTest
{
	private static DatasourceManager dm;
	/**
	 * Numbers the files broken0.xml, broken1.xml and so on, so each loadError call writes a fresh
	 * file.
	 */
	private static int files = 0;

	@BeforeClass
	public static void start() throws Exception
	{
		dm = TestSite.start("datasources.xml", "");
	}

	private static RowList read(String datasource, String input) throws Exception
	{
		// A null input string passes a null row rather than an empty one.
		return (RowList) dm.getDatasource(datasource).execute("read", input == null ? null : new Param(input).toRow());
	}

	private static String loadError(String definitions) throws Exception
	{
		Path file = TestSite.root.resolve("broken" + files++ + ".xml");
		Files.write(file, ("<datasources>" + definitions + "</datasources>").getBytes("UTF-8"));
		try
		{
			new DatasourceLoader().load(dm, GlobalRessources.getInstance().getDocumentCache(), file.toString());
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		fail("loaded: " + definitions);
		// Never reached, since fail throws; the return only satisfies the compiler.
		return null;
	}

	@Test
	public void filterJoinColumnsAndSortOrder() throws Exception
	{
		// minpop=150000 keeps Odense at 180000 and Aarhus at 285000, in that order; kpop for
		// Aarhus is expected as 285.
		RowList rl = read("big_places", "minpop=150000");
		assertEquals(2, rl.size());
		assertEquals("Odense", rl.row(0).column("name").toString());
		assertEquals("Syd", rl.row(0).column("county").toString());
		assertEquals(285, rl.row(1).column("kpop").toDouble(), 0);
	}

	@Test
	public void aggregator() throws Exception
	{
		RowList rl = read("places_by_size", null);
		assertEquals("big", rl.row(0).column("group").toString());
		assertEquals(2, rl.row(0).column("n").toInt());
		// The big group's total is 285000 + 180000 = 465000 over its two places.
		assertEquals(465000, rl.row(0).column("total").toDouble(), 0);
	}

	@Test
	public void unionAndExpression() throws Exception
	{
		RowList rl = read("all_places", null);
		assertEquals(2, rl.size());
		assertEquals("Odense", rl.row(1).column("name").toString());
	}

	@Test
	public void executeAndLogWriteToOtherDatasources() throws Exception
	{
		// Only for its side effect: the read is expected to record visits in the visits
		// datasource, where the second row holds ODENSE.
		read("logged_places", "user=test");
		assertEquals("ODENSE", read("visits", null).row(1).column("visited").toString());
		read("logged_hello", null);
		// The read of logged_hello is expected to leave a log row reporting the two rows it
		// returned.
		assertEquals("returned 2 rows", read("readlog", null).row(0).column("responsetext").toString());
	}

	@Test
	public void refusedDefinitions() throws Exception
	{
		assertTrue(loadError("<endpoint name=\"x\" endpointtype=\"nosuchtype\"/>")
				.contains("Endpointtype 'nosuchtype' is not defined"));
		assertTrue(loadError("<endpointtype name=\"broken\"/>").contains("<factoryclass> element missing in endpointtype 'broken'"));
		assertTrue(loadError("<endpoint name=\"nodir\" endpointtype=\"shapefile\"/>")
				.contains("<dir> element missing in shapefile endpoint"));
		assertTrue(loadError("<datasource name=\"lost\" endpoint=\"nowhere\"/>").contains("Endpoint 'nowhere' is not defined"));
	}
}
