/*
 * Starts one request site for the class; each test opens its own session and calls handlers by
 * handler name and operation with query pairs built by q, reading the answer as a row list, column
 * or composite. Refusals are expected as exceptions thrown by call, and the last test compares the
 * session count before and after a failing call.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The datasource, expression and presentation handlers: a filtered read, expressions with the
 * program's functions (CBInfoFunctionManager) and the custom function file's (misc/custom/functions.xml),
 * and rows formatted by the demo presentation.
 */
public class DatasourceHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		RequestSite.start("");
	}

	@Test
	public void readEvaluateAndPresent() throws Exception
	{
		String sid = RequestSite.session();
		// Of the three rows demo_places_shp returns unfiltered, the filter pop > 150000 keeps two,
		// Aarhus first.
		RowList rows = call("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places_shp", "command", "read",
				"filter", "pop > 150000")).toRowList();
		Assert.assertEquals(2, rows.size());
		Assert.assertEquals("Aarhus", rows.row(0).column("name").toString());

		// 1 + 2 * 3 gives 7, so multiplication binds tighter than addition.
		Assert.assertEquals(7.0, call("expression", "evaluate", q("sessionid", sid, "expressiontype", "NUMERIC", "expression", "1 + 2 * 3"))
				.toColumn().toDouble(), 0);
		Assert.assertEquals("Aarhus", call("expression", "evaluate", q("sessionid", sid, "expressiontype", "STRING",
				"expression", "ValueFromDatasource('demo_places_shp', 'read', 'name')")).toColumn().toString());
		// Mixes a program function, the custom CBInfoTestFunction and a negated lookup of a
		// profile that does not exist; all three parts must be true.
		Assert.assertTrue(call("expression", "evaluate", q("sessionid", sid, "expressiontype", "PREDICATE",
				"expression", "DatasourceDefined('demo_places_shp') and CBInfoTestFunction() and not ProfileDefined('nosuch')")).toColumn().toBoolean());
		// A DATASOURCE expression is just the datasource name and yields all its rows, three with
		// no filter.
		Assert.assertEquals(3, call("expression", "evaluate", q("sessionid", sid, "expressiontype", "DATASOURCE",
				"expression", "demo_places_shp")).toRowList().size());

		// format-request runs the expression handler's evaluate with the same parameters and
		// formats its rows through the demo_places presentation, giving a header and label/value
		// columns.
		PComposite presented = call("presentation", "format-request", q("sessionid", sid, "handler", "expression", "operation", "evaluate",
				"expressiontype", "DATASOURCE", "expression", "demo_places_shp", "presentation", "demo_places")).toPComposite();
		Assert.assertEquals("Places", presented.get("header").toColumn().toString());
		RowList first = presented.get("columns").toRowList();
		Assert.assertEquals("Name", first.row(0).column("label").toString());
		Assert.assertEquals("Aarhus", first.row(0).column("value").toString());
	}

	@Test
	public void filterGivenOnlyInBase64IsRead() throws Exception
	{
		// Only the Base64 form is sent, with no plain filter, and it must give the same two rows
		// as the plain filter.
		String filter = java.util.Base64.getEncoder().encodeToString("pop > 150000".getBytes("UTF-8"));
		RowList rows = call("datasource", "execute-command", q("sessionid", RequestSite.session(), "datasource", "demo_places_shp", "command", "read",
				"filter_base64", filter)).toRowList();
		Assert.assertEquals(2, rows.size());
	}

	@Test
	public void exportAndImportThroughAFile() throws Exception
	{
		String sid = RequestSite.session();
		// The file lives in the test site root; import writes its rows back through demo_places'
		// write command, and the read afterwards must give four rows.
		String file = RequestSite.root.resolve("places.txt").toString();
		Row exported = call("datasource", "export", q("sessionid", sid, "datasource", "demo_places", "command", "read", "filename", file)).toRowList().row(0);
		Assert.assertEquals("ok", exported.column("status").toString());
		call("datasource", "import", q("sessionid", sid, "filename", file, "datasource", "demo_places", "command", "write"));
		Assert.assertEquals(4, call("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places", "command", "read")).toRowList().size());
	}

	@Test
	public void missingDatasourceAndBadExpressionAreRefused() throws Exception
	{
		String sid = RequestSite.session();
		try
		{
			// No datasource parameter is given, so exists must fail with the 'datasource' missing
			// message.
			call("datasource", "exists", q("sessionid", sid));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("'datasource' missing"));
		}
		try
		{
			// An expression cut off after the operator must throw; any exception passes and its
			// message is not checked, while Assert.fail's AssertionError is not caught.
			call("expression", "evaluate", q("sessionid", sid, "expressiontype", "NUMERIC", "expression", "1 +"));
			Assert.fail();
		}
		catch (Exception e)
		{
		}
	}

	@Test
	public void oracleGeometryOfAPolygonRunsCounterClockwise() throws Exception
	{
		String sid = RequestSite.session();
		// The ring (0 10), (0 0), (10 0), (10 10) has a shoelace sum of +200, so it is already
		// counter-clockwise and the expected ordinates keep its order; 2003 and 1003 mark a
		// polygon with an outer ring in Oracle's SDO form.
		Assert.assertEquals("MDSYS.SDO_GEOMETRY( 2003, 25832, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1), "
				+ "MDSYS.SDO_ORDINATE_ARRAY(0.0,10.0,0.0,0.0,10.0,0.0,10.0,10.0,0.0,10.0))",
				call("expression", "evaluate", q("sessionid", sid, "expressiontype", "STRING",
						"expression", "ToOracleSDOGeometry('POLYGON((0 10, 0 0, 10 0, 10 10, 0 10))', '25832')")).toColumn().toString());
	}

	@Test
	public void failedMapOfAnExtentLeavesNoSession() throws Exception
	{
		String sid = RequestSite.session();
		// Counted before the call; CreateMapFromExtent on a profile named nosuch must fail, and
		// the count afterwards must equal this one.
		int sessions = CBInfoSessionManager.getInstance().getSessionCount();
		try
		{
			call("expression", "evaluate", q("sessionid", sid, "expressiontype", "STRING",
					"expression", "CreateMapFromExtent('nosuch', '500000 6100000 600000 6200000')"));
			Assert.fail();
		}
		catch (Exception e)
		{
		}
		Assert.assertEquals(sessions, CBInfoSessionManager.getInstance().getSessionCount());
	}
}
