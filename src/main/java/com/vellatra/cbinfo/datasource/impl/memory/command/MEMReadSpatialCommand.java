/*
 * Reads the rows of an in-memory table whose geometry intersects the bounding box carried by the
 * input row. createIterator builds a spatial iterator over a copy of the table rows and wraps it
 * in a filter built from the input row's envelope. It then hands the result to the context for
 * further composition. execute reuses this chain but, unlike the parent, returns the context's row
 * list without copying it.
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

public class MEMReadSpatialCommand extends MEMReadCommand {

	public MEMReadSpatialCommand() throws Exception {
		super();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getName() {
		return "read-spatial";
	}

	@Override
	public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		Row inputRow = (Row)input;
		String tablename = context.getDatasourceName();
		RowListTable table = endpoint.getRowListTable(tablename);
		if(table == null){
			throw new Exception("Table '"+tablename+"' don't exist");
		}
		// Create iterator
		Iterator iter = createIterator(endpoint, context, input);
		RowList rl = context.getRowList(iter, inputRow);
		return rl;
	}

	@Override
	public Iterator createIterator(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
		RowListTable table = endpoint.getRowListTable(context.getDatasourceName());
		
		// The geometry column comes from the table, not from the context; a null or empty name
		// stops the read with an exception.
		String geoColumn = endpoint.getRowListTable(context.getDatasourceName()).getGeoColumn();
		if(geoColumn == null || geoColumn.length() == 0){
			throw new Exception("Spatial iterator not supported");
		}
		
		Iterator iter = new MEMSpatialIterator(table.getRowList().copy().toRowList(), geoColumn, false);
		
		SpatialUtil su = new SpatialUtil();
		Envelope env = su.getEnvelopeFromRow((Row)input);
		// The envelope becomes a closed five-point ring that repeats its first corner, e.g. x
		// 0..10 and y 5..8 give POLYGON((0.0 5.0,0.0 8.0,10.0 8.0,10.0 5.0,0.0 5.0)).
		String wkt = "POLYGON((" + 
			env.getMinX() + " " + env.getMinY() +
			"," + env.getMinX() + " " + env.getMaxY() + 
			"," + env.getMaxX() + " " + env.getMaxY() + 
			"," + env.getMaxX() + " " + env.getMinY() + 
			"," + env.getMinX() + " " + env.getMinY() + 
			"))";
		// The column name and WKT are placed into the predicate text unchanged, so the filter
		// passes only rows whose geometry intersects that box.
		String exprStr = "intersects(" + geoColumn + ", ToGeometry('"+wkt+"'))";
		iter = new FilterIterator(iter, new Predicate(exprStr) );

		iter = context.composeIterator(iter, (Row)input);
		return iter;
	}

}
