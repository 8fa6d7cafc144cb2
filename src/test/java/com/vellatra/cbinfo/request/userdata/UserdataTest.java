/*
 * Tests drive the userdata handler through RequestSite.call with parameters built by q. They check
 * each outcome in two ways: rows of userdata_catalog and pg_tables read with UserdataSite.sql, and
 * what a user's session sees through its datasource manager in sees. Sessions are opened per user
 * name with UserdataSite.session. The site is started once for the class, so every test uses its
 * own datasource names: anna's my_trips and walks, cai's places, dan's scratch, bo's runs and
 * long_runs. Because of that, leftovers from one test cannot collide with another.
 */
package com.vellatra.cbinfo.request.userdata;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.RowList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The userdata handler on the userdata module's PostGIS endpoint: a user's datasources are made,
 * changed, renamed, deleted and filled from SMQL, and only their owner and, while shared, the other
 * users see them; temporary ones expire (the site's age is 0 s, checked at every call).
 */
public class UserdataTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// A temporary age of 0 puts a temporary datasource past its age as soon as it exists, so
		// temporaryDatasourceExpires needs only a short sleep before the entry is gone.
		UserdataSite.start("<param name=\"cbinfo.userdata.temp.age\">0</param><param name=\"cbinfo.userdata.temp.delete.freq\">0</param>\n");
	}

	/**
	 * Asks the session's own datasource manager, so the answer is what the server makes visible to
	 * that user, not merely whether a catalogue row exists.
	 */
	private static boolean sees(String sid, String datasource) throws Exception
	{
		return CBInfoSessionManager.getCBInfoSession(sid).getDatasourceManager().datasourceExist(datasource);
	}

	@Test
	public void datasourceIsCreatedSharedRenamedAndDeleted() throws Exception
	{
		String anna = UserdataSite.session("anna"), bo = UserdataSite.session("bo");
		// The id and table name come from the display name: "My Trips" becomes my_trips, giving id
		// userdata.anna.my_trips and table anna_my_trips. Permissions "1" shares the datasource,
		// which is why bo sees it.
		call("userdata", "create-datasource", q("sessionid", anna, "displayname", "My Trips", "temp", "0", "permissions", "1"));
		Assert.assertEquals("anna_my_trips", UserdataSite.sql("select tablename from userdata_catalog where id = 'userdata.anna.my_trips'"));
		Assert.assertTrue(sees(bo, "userdata.anna.my_trips"));

		// Permissions "0" withdraws the sharing, so bo loses sight of the datasource while its
		// owner keeps it.
		call("userdata", "update-datasource", q("sessionid", anna, "id", "userdata.anna.my_trips", "displayname", "Trips", "description", "", "permissions", "0"));
		Assert.assertFalse(sees(bo, "userdata.anna.my_trips"));
		Assert.assertTrue(sees(anna, "userdata.anna.my_trips"));

		// Renaming changes both the catalogue id and the Postgres table itself; both are checked
		// below.
		call("userdata", "rename-datasource", q("sessionid", anna, "id", "userdata.anna.my_trips", "newname", "walks"));
		Assert.assertEquals("anna_walks", UserdataSite.sql("select tablename from userdata_catalog where id = 'userdata.anna.walks'"));
		Assert.assertNotNull(UserdataSite.sql("select 1 from pg_tables where tablename = 'anna_walks'"));
		try
		{
			// Assert.fail throws an AssertionError, which the catch of Exception does not take, so
			// a delete by a non-owner that goes through fails the test.
			call("userdata", "delete-datasource", q("sessionid", bo, "id", "userdata.anna.walks"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("does not have access"));
		}
		// The owner's delete removes the catalogue row, the table and the datasource from the
		// owner's session.
		call("userdata", "delete-datasource", q("sessionid", anna, "id", "userdata.anna.walks"));
		Assert.assertNull(UserdataSite.sql("select 1 from userdata_catalog where id = 'userdata.anna.walks'"));
		Assert.assertNull(UserdataSite.sql("select 1 from pg_tables where tablename = 'anna_walks'"));
		Assert.assertFalse(sees(anna, "userdata.anna.walks"));
		// The name given up by the rename is free again.
		call("userdata", "create-datasource", q("sessionid", anna, "displayname", "My Trips", "temp", "0"));
		Assert.assertEquals("anna_my_trips", UserdataSite.sql("select tablename from userdata_catalog where id = 'userdata.anna.my_trips'"));
	}

	@Test
	public void smqlResultIsImportedIntoANewDatasource() throws Exception
	{
		String cai = UserdataSite.session("cai");
		// The SMQL filter drops Odense, which leaves two rows; the new datasource takes its point
		// geometry type from the selected source.
		call("userdata", "import-smql", q("sessionid", cai, "smql", "select * from demo_places_shp where name != 'Odense'", "displayname", "Places", "temp", "0"));
		Assert.assertEquals("geometry.point", UserdataSite.sql("select geometrytype from userdata_catalog where id = 'userdata.cai.places'"));
		// The datasource is read back through the generic datasource handler under cai's session;
		// the geometry arrives in the shape_wkt column.
		RowList rl = call("datasource", "execute-command", q("sessionid", cai, "datasource", "userdata.cai.places", "command", "read")).toRowList();
		Assert.assertEquals(2, rl.size());
		Assert.assertEquals("Aarhus", rl.row(0).column("name").toString());
		Assert.assertEquals("POINT (575000 6223000)", rl.row(0).column("shape_wkt").toGeometry().toText());
	}

	@Test
	public void temporaryDatasourceExpires() throws Exception
	{
		String dan = UserdataSite.session("dan");
		try
		{
			// The create fails with the message checked below because displayname is missing; an
			// AssertionError from Assert.fail would pass through the catch.
			call("userdata", "create-datasource", q("sessionid", dan, "temp", "1"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("Missing 'displayname' parameter"));
		}
		call("userdata", "create-datasource", q("sessionid", dan, "displayname", "Scratch", "temp", "1", "permissions", "1"));
		// Asked for permissions 1, the temporary datasource is stored with 0: a temporary
		// datasource is not shared.
		Assert.assertEquals("0", UserdataSite.sql("select permissions from userdata_catalog where id = 'userdata.dan.scratch'"));
		// Just over a second, so that with an age of 0 the datasource has expired by the next
		// call.
		Thread.sleep(1100);
		// Expiry removes the datasource from the session, the catalogue and the database table.
		Assert.assertFalse(sees(dan, "userdata.dan.scratch"));
		Assert.assertNull(UserdataSite.sql("select 1 from userdata_catalog where id = 'userdata.dan.scratch'"));
		Assert.assertNull(UserdataSite.sql("select 1 from pg_tables where tablename = 'dan_scratch'"));
	}

	@Test
	public void datasourceIsRenamedToANameOfTwoWords() throws Exception
	{
		String bo = UserdataSite.session("bo");
		call("userdata", "create-datasource", q("sessionid", bo, "displayname", "Runs", "temp", "0", "permissions", "0"));
		// "Long runs" follows the same rule as a display name: lowercased with the space turned
		// into an underscore, giving id userdata.bo.long_runs and table bo_long_runs.
		call("userdata", "rename-datasource", q("sessionid", bo, "id", "userdata.bo.runs", "newname", "Long runs"));
		Assert.assertEquals("bo_long_runs", UserdataSite.sql("select tablename from userdata_catalog where id = 'userdata.bo.long_runs'"));
		Assert.assertNotNull(UserdataSite.sql("select 1 from pg_tables where tablename = 'bo_long_runs'"));
	}
}
