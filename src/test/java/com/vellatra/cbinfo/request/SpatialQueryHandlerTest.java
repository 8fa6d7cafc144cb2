/*
 * Exercises the spatial query, aggregator and spatial analysis handlers on the demo profile. The
 * site has a module "test" with a presentation "places" that shows only the id column. The first
 * test runs a distance query and checks its status, then reruns it with an aggregation in one
 * composite call. It then analyzes the places shapefile with a filter, saving the rows and
 * creating a dynamic layer. The second test sums the last result through that presentation and a
 * saved query result by position. The third expects an unknown query name in the error.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.callAll;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The spatial query, aggregator and spatial analysis handlers: the demo spatial query (the places
 * within a distance of a point), its hits summed by the aggregator in a composite request, and an
 * analysis of the places shapefile saved in the session.
 */
public class SpatialQueryHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Arguments after the param lines come in pairs: a path under the site root, then its
		// content. These two files give aggregate_lastresult a module and a presentation to look
		// up.
		RequestSite.start("", "WEB-INF/config/modules.xml", "<modules><module name=\"test\" dir=\"test\"/></modules>",
				"WEB-INF/config/modules/test/presentations/places.xml", "<presentation><columns><column name=\"id\"><value>id</value></column></columns></presentation>");
	}

	@Test
	public void queryAggregateAndAnalyze() throws Exception
	{
		String sid = RequestSite.session();
		// The query string is built once so that the same request runs alone here and again inside
		// the composite call below.
		String query = q("sessionid", sid, "profile", "demo", "queryfile", "demo", "query", "near", "wkt", "POINT(580000 6190000)", "distance", "60000");
		PComposite result = call("spatialquery2", "execute-query", query).toPComposite();
		// The hit count sits two levels down, under targethits and then presentation. Two places
		// are expected within 60000 of the point.
		PComposite hits = result.get("targethits").toPComposite().get("presentation").toPComposite();
		Assert.assertEquals(2, hits.get("count").toColumn().toInt());
		RowList status = call("spatialquery2", "get-query-status", q("sessionid", sid)).toRowList();
		Assert.assertEquals("ready", status.row(0).column("status").toString());

		// callAll sends both subrequests in one request, so the aggregator sees the query result
		// just made. The sum of the id column over those two hits is expected to be 3.0.
		PComposite all = callAll("spatialquery2", "execute-query", query,
				"aggregator", "aggregate_sqresult", q("sessionid", sid, "type", "sum", "nameOfValueColumn", "id", "nameOfGroupByColumn", "name")).toPComposite();
		PComposite aggregation = all.get("aggregation").toPComposite();
		Assert.assertEquals("SUM", aggregation.get("type").toColumn().toString());
		Assert.assertEquals(3.0, aggregation.get("result").toColumn().toDouble(), 0);

		// The filter keeps places with pop above 150000. The two rows returned are also saved
		// under "big", and the next line reads that save back from the session.
		RowList big = call("spatialanalyze", "analyze", q("sessionid", sid, "datasource", "demo_places_shp", "filter", "pop > 150000",
				"savename", "big")).toRowList();
		Assert.assertEquals(2, big.size());
		Assert.assertEquals(2, call("session", "get-saved-values", q("sessionid", sid, "savename", "big")).toRowList().size());

		// a dynamic layer with no datasource of its name
		call("spatialanalyze", "analyze-and-create-dynamiclayer", q("sessionid", sid, "datasource", "demo_places_shp", "filter", "pop > 150000",
				"dynamiclayer", "big", "tempdatasource", "fr_tmp_ds_point"));
		// row(0) is this layer because each test opens its own session, and this one creates only
		// one dynamic layer.
		Row layer = call("session", "get-all-dynamiclayers", q("sessionid", sid)).toRowList().row(0);
		Assert.assertEquals("big", layer.column("name").toString());
		Assert.assertFalse(layer.column("hasdynamicdatasource").toBoolean());
	}

	@Test
	public void aggregateRowsWithGeometryAndSavedResults() throws Exception
	{
		String sid = RequestSite.session();
		// aggregate_lastresult sums the id column of the read just before it in the same composite
		// call, going through the places presentation of the test module. The whole shapefile is
		// expected to total 6.0.
		PComposite last = callAll("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places_shp", "command", "read"),
				"aggregator", "aggregate_lastresult", q("sessionid", sid, "type", "sum", "nameOfValueColumn", "id", "presentationName", "places",
						"module", "test")).toPComposite();
		Assert.assertEquals(6.0, last.get("aggregation").toPComposite().get("result").toColumn().toDouble(), 0);

		// This query's result is what the next call reads back as the saved query result at
		// position 0.
		call("spatialquery2", "execute-query", q("sessionid", sid, "profile", "demo", "queryfile", "demo", "query", "near", "wkt", "POINT(580000 6190000)",
				"distance", "60000"));
		// a blank group column, as an unset one comes back from the session
		PComposite saved = call("aggregator", "aggregate_savedsqresult", q("sessionid", sid, "position", "0", "type", "sum", "nameOfValueColumn", "id",
				"nameOfGroupByColumn", "")).toPComposite();
		// These are the same two hits as the demo query in the first test, so the same 3.0 sum is
		// expected.
		Assert.assertEquals(3.0, saved.get("result").toColumn().toDouble(), 0);
	}

	@Test
	public void unknownQueryIsRefused() throws Exception
	{
		try
		{
			// Only the query name is pinned down. The test requires just that the error message
			// contains "nosuch".
			call("spatialquery2", "execute-query", q("sessionid", RequestSite.session(), "queryfile", "demo", "query", "nosuch", "wkt", "POINT(0 0)"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
