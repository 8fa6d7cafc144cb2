package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.RowList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system handler's admin operations: a parameter set and read back, the site's profiles and
 * the versions of the programs the settings point at.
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
		call("system", "setparam", q("name", "cbinfo.demo.greeting", "value", "hello"));
		Assert.assertEquals("hello", call("system", "getparam", q("name", "cbinfo.demo.greeting")).toColumn().toString());

		RowList profiles = call("system", "profiles", "").toRowList();
		Assert.assertEquals("demo", profiles.row(0).column("Profile").toString());

		RowList version = call("system", "version", "").toRowList();
		String mapserv = null;
		for (int i = 0; i < version.size(); i++)
			if (version.row(i).column("Name").toString().equals("Mapserver Renderer"))
				mapserv = version.row(i).column("Value").toString();
		Assert.assertEquals("/usr/bin/mapserv", mapserv);

		// The sessions with their active requests (a copy of the session list): one session at least
		RowList active = call("system", "activerequests", "").toRowList();
		Assert.assertTrue(active.size() > 0);
		Assert.assertTrue(active.row(0).column("Sessionid").toString(), active.row(0).column("Sessionid").toLong() > 0);
	}

	@Test
	public void wmsStatsResetClearsAllThree() throws Exception
	{
		GlobalRessources g = GlobalRessources.getInstance();
		g.getWmsLayersStat().update("places: places", 0.1);
		g.getWmsLayerTiledStat().update("places: places", 0.1);
		g.getWmsLayerNonTiledStat().update("places: places", 0.1);
		call("system", "wmsstatsreset", "");
		for (String op : new String[] { "wmsstats", "wmsstatstiled", "wmsstatsnontiled" })
			Assert.assertEquals(op, 0, call("system", op, "").toPComposite().get(0).toRowList().size());
	}

	@Test
	public void unknownSubrequestIsRefused() throws Exception
	{
		try
		{
			call("system", "nosuch", "");
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
