/*
 * Implements "read-spatial". It uses the same lookup and result path as the plain read, but keeps
 * only rows whose geometry intersects the bounding box taken from the input row. The box is turned
 * into a WKT polygon and wrapped in an intersects predicate on the table's own geometry column.
 * That predicate is applied through a FilterIterator before the context composes any further
 * iterators.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Envelope;

public class MEMReadSpatialCommand extends MEMReadCommand{
	/**
	 * Constructor 
	 */
	public MEMReadSpatialCommand() throws Exception {
	}
	
	public String getDescription() {
		return null;
	}
	
	public String getName() {
		return "read-spatial";
	}

	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		Row inputRow = (Row)input;
		
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if (table == null) {
			throw new Exception("Table '" + tablename + "' don't exist");
		}

    	Iterator iter = createIterator(endpoint, context, input);
		RowList rl    = context.getRowList(iter, inputRow);
		
		return rl;
	}
	
    public Iterator createIterator(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		RowListTable table = endpoint.getRowListTable(context.getDatasourceName());

		String geoColumn = endpoint.getRowListTable(context.getDatasourceName()).getGeoColumn();
		// A table registered without a geometry column (null or empty name) cannot be filtered
		// spatially, so the command fails instead of returning unfiltered rows.
		if (geoColumn == null || geoColumn.length() == 0) {
			throw new Exception("Spatial iterator not supported");
		}
		
		Iterator iter = new MEMSpatialIterator(table.getRowList(), geoColumn, false);
		SpatialUtil su = new SpatialUtil();
		Envelope env = su.getEnvelopeFromRow((Row)input);
		// Traces the box corners in order (minX minY, minX maxY, maxX maxY, maxX minY), then
		// repeats the first to close the ring. For minX=0, minY=0, maxX=2, maxY=1 this gives
		// POLYGON((0.0 0.0,0.0 1.0,2.0 1.0,2.0 0.0,0.0 0.0)).
		String wkt = "POLYGON((" + env.getMinX() + " " + env.getMinY() + "," + env.getMinX() + " " +
				env.getMaxY() + "," + env.getMaxX() + " " + env.getMaxY() + "," +
				env.getMaxX() + " " + env.getMinY() + "," + env.getMinX() + " " +
				env.getMinY() + "))";

		String exprStr = "intersects(" + geoColumn + ", ToGeometry('" + wkt + "'))";
		// The filter sits directly on the spatial iterator, so any iterators the context composes
		// afterwards see only intersecting rows.
		iter = new FilterIterator(iter, new Predicate(exprStr));
		iter = context.composeIterator(iter, (Row)input);

		return iter;
	}
}
