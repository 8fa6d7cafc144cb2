/*
 * Evaluates datasource expressions and SMQL statements against the test site's datasources and
 * compares the rows they yield. Setup starts the site once and keeps its datasource manager in a
 * static field. eval parses a string into a DatasourceExpression, evaluates it with a resolver
 * over that manager, drains the resulting iterator into a list and closes it. column joins one
 * column of those rows with commas, so most assertions also fix the row order.
 */
package com.vellatra.cbinfo.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExprFunction;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SMQLSequenceIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One job per family of datasource expressions and SMQL, evaluated over the test site's
 * datasources as the expression handler evaluates them.
 */
public class DatasourceExpressionTest
{
	/**
	 * Set once by start before any test runs; every expression resolves datasource names through
	 * this manager.
	 */
	private static DatasourceManager dm;

	@BeforeClass
	public static void start() throws Exception
	{
		dm = TestSite.start("datasources.xml", "");
	}

	private static List<Row> eval(String expression) throws Exception
	{
		// The evaluation result is cast straight to an iterator, so an expression yielding
		// anything else fails here with a ClassCastException.
		Iterator iter = (Iterator) new DatasourceExpression(expression).evaluate(new DatasourceResolver(dm));
		List<Row> rows = new ArrayList<Row>();
		while (iter.hasNext())
			rows.add((Row) iter.next());
		// Closed only after the last row has been read, so the list holds every row before the
		// iterator is released.
		iter.close();
		return rows;
	}

	private static String column(List<Row> rows, String column)
	{
		StringBuilder sb = new StringBuilder();
		for (Row r : rows)
			sb.append(sb.length() > 0 ? "," : "").append(r.column(column).toString());
		return sb.toString();
	}

	@Test
	public void readAndFilter() throws Exception
	{
		// The shapefile order is Aarhus, Odense, Aalborg; the filter keeps that order, and the
		// extent from y 6250000 to 6400000 holds only Aalborg.
		assertEquals("Aarhus,Odense,Aalborg", column(eval("places_shp"), "name"));
		assertEquals("Aarhus,Odense", column(eval("Filter(places_shp, \"pop > 150000\")"), "name"));
		assertEquals("Aalborg", column(eval("Read(places_shp, \"read-spatial\", \"min_x_wc\", 500000, \"min_y_wc\", 6250000, "
				+ "\"max_x_wc\", 650000, \"max_y_wc\", 6400000)"), "name"));
	}

	@Test
	public void datasourceFunctionClosesItsConnectionWithTheIterator() throws Exception
	{
		// The open connection count before and after must match, so the function's connection has
		// to be released when its iterator is closed.
		long open = PConnection.getOpenConnectionCount();
		Iterator iter = (Iterator) new DatasourceExprFunction(dm).evaluateUserdefined(new Object[] { "places_emb" }, null);
		assertTrue(iter.hasNext());
		assertEquals("Aarhus", ((Row) iter.next()).column("name").toString());
		iter.close();
		assertEquals(open, PConnection.getOpenConnectionCount());
	}

	@Test
	public void sortAndPosition() throws Exception
	{
		// Populations are Aalborg 120000, Odense 180000 and Aarhus 285000, which gives this
		// ascending order.
		assertEquals("Aalborg,Odense,Aarhus", column(eval("Sort(places_shp, \"asc\", \"pop\")"), "name"));
		// Positions 2 to 3 are counted from one and include both ends; Tail from position 3 of
		// three rows leaves only the last.
		assertEquals("Odense,Aalborg", column(eval("Position(places_shp, 2, 3)"), "name"));
		assertEquals("Aalborg", column(eval("Tail(places_xls, 3)"), "name"));
	}

	@Test
	public void joinByPredicate() throws Exception
	{
		// In the predicate, a stands for the first datasource and b for the second.
		assertEquals("Odense", column(eval("JoinInner(places_shp, places_stream, \"a.id = b.id and b.name = 'Odense'\")"), "name"));
	}

	@Test
	public void joinByCommand() throws Exception
	{
		// Same join as above, but the second datasource's rows are fetched through its "read"
		// command.
		assertEquals("Odense", column(eval("JoinCommandInner(places_shp, places_stream, \"read\", \"a.id = b.id and b.name = 'Odense'\")"), "name"));
	}

	@Test
	public void spatialOperators() throws Exception
	{
		// Over the three places the two results are complements: INTERSECTS keeps the one in the
		// north region, ^WITHIN keeps the other two.
		assertEquals("Aalborg", column(eval("places_shp INTERSECTS Filter(regions, \"name = 'north'\")"), "name"));
		assertEquals("Aarhus,Odense", column(eval("places_stream ^WITHIN Filter(regions, \"name = 'north'\")"), "name"));
	}

	@Test
	public void bufferAndColumns() throws Exception
	{
		// A buffer of 1000 around a point approximates a circle of area π·1000² ≈ 3141593; the
		// 40000 tolerance allows for the polygon's straight segments.
		Row r = eval("UpdateCol(WithBuffer(places_shp, 1000), \"name\", \"Upper(name)\")").get(0);
		assertEquals("AARHUS", r.column("name").toString());
		assertEquals(Math.PI * 1000 * 1000, r.column("shape_wkt").toGeometry().getArea(), 40000);
	}

	@Test
	public void appendUnion() throws Exception
	{
		// Three rows from each source with no duplicate removal gives 6.
		assertEquals(6, eval("Append(places_shp, places_stream)").size());
	}

	@Test
	public void diffKeepsRowsWithoutGeometry() throws Exception
	{
		// the shipped pupils are not geocoded yet: their shape_wkt is empty
		List<Row> rows = eval("Diff(Read(skolegis_elever, \"read\", \"komkode\", \"0101\"), Filter(regions, \"name = 'south'\"))");
		// All three pupils survive although they have no geometry to compare.
		assertEquals("Ida,Ole,Eva", column(rows, "fornavn"));
		assertEquals(null, rows.get(0).column("shape_wkt").toGeometry());
		// and as the rows to subtract, they take nothing away
		rows = eval("Diff(Filter(regions, \"name = 'south'\"), Read(skolegis_elever, \"read\", \"komkode\", \"0101\"))");
		// The south region is a 150000 by 150000 square, so its area of 22500000000 must come
		// through exactly.
		assertEquals(150000.0 * 150000, rows.get(0).column("shape_wkt").toGeometry().getArea(), 0);
	}

	@Test
	public void smqlSelectWhereOrder() throws Exception
	{
		// The filter leaves Odense at 180000 and Aarhus at 285000, ordered by ascending pop.
		assertEquals("Odense,Aarhus", column(eval("select name, pop from places_shp where pop > 150000 order by pop"), "name"));
	}

	@Test
	public void smqlDatasourceWithoutName() throws Exception
	{
		assertEquals("Aarhus,Odense", column(eval("SMQLDatasource(\"select name from places_shp where pop > 150000\")"), "name"));
	}

	@Test
	public void smqlOrderByDescAfterTwoSpaces() throws Exception
	{
		// The extra space before desc must not stop the descending sort: 285000, 180000, 120000.
		assertEquals("Aarhus,Odense,Aalborg", column(eval("select name, pop from places_shp order by pop  desc"), "name"));
	}

	@Test
	public void smqlSpatialJoinAndGroup() throws Exception
	{
		List<Row> rows = eval("select r.name, count(p.id) as n from regions as r inner join places_shp as p "
				+ "on intersects(p.shape_wkt, r.shape_wkt) group by r.name");
		// One row per region; south intersects two places and north one.
		assertEquals(2, rows.size());
		for (Row r : rows)
			assertEquals(r.column("r.name").toString().equals("south") ? 2 : 1, r.column("n").toInt());
	}

	@Test
	public void smqlUnionAllAndSequence() throws Exception
	{
		// union all keeps duplicates, so three rows twice gives 6.
		assertEquals(6, eval("select * from places_csv union all select * from places_csv").size());
		// go ends the first statement, and this in the second refers to its result; row 2 is the
		// third place, buffered into a polygon.
		Row r = eval("select * from places_stream go select * from withbuffer(this, 10)").get(2);
		assertEquals("Polygon", r.column("shape_wkt").toGeometry().getGeometryType());
		// a sequence run with no values
		r = (Row) new SMQLSequenceIterator("select * from Geometry('POINT(0 0)') go select * from withbuffer(this, 1)", null).next();
		assertEquals("Polygon", r.column("shape_wkt").toGeometry().getGeometryType());
	}

	@Test
	public void groupFirstAndLastOfNumberColumn() throws Exception
	{
		// Grouping by the constant 'all' puts every row into one group, so first and last follow
		// the input order: Aarhus 285000 and Aalborg 120000.
		Row r = eval("Group(places_shp, \"'all'\", \"pop\", \"first,last\")").get(0);
		// group, the group expression, count, pop_first and pop_last, each once
		assertEquals(5, r.size());
		assertEquals(2, r.column("pop_first").getMetadata().getType().getIndex());
		assertEquals(285000, r.column("pop_first").toDouble(), 0);
		assertEquals(120000, r.column("pop_last").toDouble(), 0);
	}
}
