/*
 * Starts a test site whose module datasources.xml is impl/arcsde.xml and drives one layer through
 * its whole life: sde2 creates it, inserts three lines and deletes one, reads go through both sde2
 * and sde, and sde2 drops it. What sde2 writes and drops is what sde reads, so both datasources
 * work on the same layer.
 */
package com.vellatra.cbinfo.datasource.impl;

import static com.vellatra.cbinfo.datasource.impl.DatabaseEndpointsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vellatra.cbinfo.datasource.TestSite;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.jdaf.pcollection.RowList;

import org.junit.Test;

/**
 * The ArcSDE endpoint types (impl/arcsde.xml) on the in-process ArcSDE replacement of stubs/: a
 * layer made and written through sde2 and read through both types.
 */
public class ArcSDEEndpointsTest
{
	@Test
	public void layerIsCreatedWrittenReadByExtentAndDropped() throws Exception
	{
		DatasourceManager dm = TestSite.start("impl/arcsde.xml", "");
		Datasource sde2 = dm.getDatasource("roads_sde2");
		Datasource sde = dm.getDatasource("roads_sde");
		sde2.execute("create", null);
		sde2.execute("insert", row("name", "Main", "wkt", "LINESTRING (0 0, 10 10)"));
		sde2.execute("insert", row("name", "Side", "wkt", "LINESTRING (100 100, 110 110)"));
		sde2.execute("insert", row("name", "Lane", "wkt", "LINESTRING (5 0, 5 8)"));
		// Deleting by name leaves Main and Side, so the read below expects two rows with Side
		// second.
		sde2.execute("delete", row("name", "Lane"));

		RowList rl = (RowList) sde2.execute("read", null);
		assertEquals(2, rl.size());
		assertEquals("Side", rl.row(1).column("name").toString());
		// The box 1..5 crosses only Main's line from (0 0) to (10 10); Side lies at 100..110, and
		// Lane from (5 0) to (5 8) would also cross it had it not been deleted, so one row comes
		// back.
		rl = (RowList) sde.execute("read-spatial", row("min_x_wc", "1", "min_y_wc", "1", "max_x_wc", "5", "max_y_wc", "5"));
		assertEquals(1, rl.size());
		assertEquals("LINESTRING (0 0, 10 10)", rl.row(0).column("shape").toGeometry().toText());
		rl = (RowList) sde2.execute("read-spatial", row("min_x_wc", "101", "min_y_wc", "101", "max_x_wc", "102", "max_y_wc", "102"));
		assertEquals("Side", rl.row(0).column("name").toString());

		// fail throws AssertionError, an Error rather than an Exception, so the catch below does
		// not swallow it and a read that still succeeds fails the test.
		sde2.execute("drop", null);
		try
		{
			sde.execute("read", null);
			fail("the layer is dropped");
		}
		catch (Exception e)
		{
			assertEquals(true, e.getMessage().contains("'roads' does not exist"));
		}
	}
}
