/*
 * Base for commands that read rows from an ArcSDE table. createIterator reconnects, opens the
 * table (as a layer when the context names a geometry column), resolves the version and asks the
 * subclass for an SDE iterator through createSDEIterator. It then applies geometry-column renaming
 * and the evaluated filter before the context composes the result. execute drains that iterator
 * into a row list and closes it.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Filter;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Iterator;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Util;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

import java.util.Properties;

public abstract class SDE2AbstractReadCommand extends SDE2AbstractCommand {

	protected SDE2AbstractReadCommand(String name) {
		super(name);
	}

	@Override
	public Iterator createIterator(SDE2Connection conn, SDE2Context context, Object input) throws Exception {
		conn.checkAndReconnect();

		String table = context.getTableName();
		String geocolumn = context.getTableGeoColumn();
		printDebug("Reading from SDE table '" + table + "'");
		printDebugStandardInfo((Row)input);
		if (table == null || table.equals("")) {
			throw new Exception("ArcSDE tablename is missing");
		}

		printDebug("Getting SDE connection");
		SeConnection seConn = conn.getSeConnection();
		
		SeTable seTable = null;
		SeLayer seLayer = null;
		
		// With a geometry column, the table is opened under the layer's qualified name; otherwise
		// it is opened by the plain table name.
		if (geocolumn != null) {
			seLayer = new SeLayer(seConn, table, geocolumn);
			seTable = new SeTable(seConn, seLayer.getQualifiedName());
			printDebug("SDE table is spatial. Geometry column is '" + geocolumn + "'");		
		}
		else {
			seTable = new SeTable(seConn, context.getTableName());
			printDebug("SDE table non-spatial");
		}
		
		Row inputParameters = (Row)input;
		
		SeVersion version = SDE2Util.evaluateVersion(context, seConn, this, inputParameters);
		if (version != null) {
			printDebug("Version is '" + version.getName() + "'");
		}
		Iterator iter = null;
		
		printDebug("Creating iterator");	
		iter = createSDEIterator((Row)input, seConn, seLayer, seTable, version);
		
		printDebug("Wrapping iterator");
		
		// A null from the subclass becomes an empty in-memory iterator, so composeIterator still
		// receives an iterator. Renaming and filtering are skipped for it.
		if (iter == null) {
			iter = new MEMSpatialIterator(null, "shape_wkt", true); 
			printDebug("Iterator is empty");
		}
		else {
			// only rename column names if source and target column names are non-equal

			if (	context.getGeometryColumn() != null &&
					context.getTableGeoColumn() != null && 
					!context.getGeometryColumn().equalsIgnoreCase(context.getTableGeoColumn())
				) {
				
				// Renaming happens only when both names are set and differ case-insensitively, for
				// example when table column SHAPE is exposed as geom.
				Properties columnRenames = new Properties(); 
				columnRenames.setProperty(context.getTableGeoColumn(), context.getGeometryColumn());
				((SDE2Iterator)iter).setColumnRenames(columnRenames);
			}

		
			SDE2Filter f = this.getFilter();
			if (f != null) {
				String filter = f.getValue(inputParameters);
				// A filter that evaluates to null or to whitespace only is not applied, so every
				// row is read.
				if (filter != null && !filter.trim().equals("")) {
					((SDE2Iterator)iter).setFilter(filter);
				}
			}
		
			
		}
		
		iter = context.composeIterator(iter, (Row)input);
		return iter;
		
	}

		
	/**
	 * May return null to signal no rows. seLayer is null for non-spatial tables, and version may
	 * be null.
	 */
	protected abstract SDE2Iterator createSDEIterator(Row inputRow, SeConnection seConn, SeLayer seLayer, SeTable seTable, SeVersion version) throws Exception;

	@Override
	public PCollection execute(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		// reads all rows of the iterator into a row list
		Iterator iter = null;
		try {
			iter = createIterator(connection, context, input);
			RowList rl = null;
			while (iter != null && iter.hasNext()) {
				Row r = (Row)iter.next();
				// The row list is built from the first non-null row's metadata. Null rows before
				// it are dropped, and an iterator with no rows yields null rather than an empty
				// list.
				if (r != null && rl == null) {
					rl = r.getMetadata().createRowList();
				}
				if (rl != null) {
					rl.add(r);
				}
			}
			return rl;
		}
		finally {
			// Closing in finally releases the iterator even when reading fails.
			if (iter != null) {
				iter.close(); 
				iter = null;
			}
		}
	
		
	}

}
