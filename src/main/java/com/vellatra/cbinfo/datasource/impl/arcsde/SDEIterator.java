/*
 * Streams the rows of an ArcSDE layer as Row objects. Rows can be restricted by shape filters and
 * a where clause, and the query can be pinned to a version state. The constructor only describes
 * the table and builds the filters; the query itself is built and run lazily by reset, on the
 * first hasNext or next call. Iteration keeps one row of lookahead in next: each next() call
 * returns the held row and fetches the one after it. Column renames and the where filter must
 * therefore be set before the first read. close releases the query and the geometry builder, and
 * the iterator is not usable after that.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.esri.sde.sdk.client.SeColumnDefinition;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeQuery;
import com.esri.sde.sdk.client.SeRow;
import com.esri.sde.sdk.client.SeShape;
import com.esri.sde.sdk.client.SeShapeFilter;
import com.esri.sde.sdk.client.SeSqlConstruct;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.sql.Timestamp;
import java.util.Properties;

public class SDEIterator implements Iterator, SpatialIterator {

    private SeLayer layer = null;
    private RowMetadata rm = null;
    private SeConnection conn = null;
    private SeSqlConstruct sqlConstruct = null;
    private SeQuery spatialQuery = null;
    private SeColumnDefinition[] tableDef = null;
    /**
     * Holds the prefetched row; once initialization is done, null means the query is exhausted.
     */
    private Row next = null;
    /**
     * Column names in table order, so index i matches both tableDef[i] and the row metadata column
     * i.
     */
    private String[] cols = null;
    /**
     * One filter per given shape, all using the same method; null means no spatial constraint is
     * applied.
     */
    private SeShapeFilter[] filters = null;
    private SeVersion version = null;
    private SDEGeometryBuilders gb = new SDEGeometryBuilders(
	    new GeometryFactory(new PrecisionModel(8388608)));
    /**
     * Maps old column names to new ones; the metadata lookup tries the name as is, then lowercase,
     * then uppercase.
     */
    private Properties columnRenames = null;
    /**
     * Stays false until reset has executed the query; both hasNext and next trigger reset when it
     * is false.
     */
    private boolean isInitDone = false;
    /**
     * Never changed in this class, so column names are always lowercased before any renames are
     * applied.
     */
    private boolean columnnamesToLowercase = true;

    public SDEIterator(SeConnection conn, SeLayer layer, SeTable table,
	    SeVersion version, SeShape[] shape, int method) throws Exception {

	long start = System.currentTimeMillis();
	try {
	    this.layer = layer;
	    this.conn = conn;
	    sqlConstruct = new SeSqlConstruct(layer.getQualifiedName());
	    this.version = version;

	    tableDef = table.describe();
	    cols = new String[tableDef.length];
	    for (int i = 0; i < tableDef.length; i++) {
		cols[i] = tableDef[i].getName();
	    }

	    if (shape != null) {
		filters = new SeShapeFilter[shape.length];
		SeShapeFilter filter = null;
		for (int i = 0; i < shape.length; i++) {
		    filter = new SeShapeFilter(layer.getQualifiedName(),
			    layer.getSpatialColumn(), shape[i], method);
		    filters[i] = filter;
		}
	    }

	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	} finally {
	    // Setup time goes to the same stat key that reset uses.
	    double elapsed = (System.currentTimeMillis() - start) / 1000.0;
	    GlobalRessources.getInstance().updateStatNoCountIncreement(
		    "stat.arcsde.execute", elapsed);
	}


    }

    /**
     * Built once, on the first reset. Each column's SDE type is mapped to a row type code, and
     * every unmatched type gets the same code as case 5. Because renames are applied after
     * lowercasing, a column "OWNER" is looked up as "owner", then "owner", then "OWNER".
     */
    private void createRowMetadata() {
	ColumnMetadata[] cmArray = new ColumnMetadata[tableDef.length];
	ColumnMetadata cm = null;
	for (int i = 0; i < tableDef.length; i++) {
	    // Map the SDE column type code to a row column type code
	    int type = tableDef[i].getType();
	    switch (type) {
	    case 1:
	    case 2:
		cm = new ColumnMetadata(tableDef[i].getName(), 3);
		cmArray[i] = cm;
		break;
	    case 3:
	    case 4:
		cm = new ColumnMetadata(tableDef[i].getName(), 2);
		cmArray[i] = cm;
		break;
	    case 5:
		cm = new ColumnMetadata(tableDef[i].getName(), 5);
		cmArray[i] = cm;
		break;
	    case 6:
		cm = new ColumnMetadata(tableDef[i].getName(), 7);
		cmArray[i] = cm;
		break;
	    case 7:
		cm = new ColumnMetadata(tableDef[i].getName(), 6);
		cmArray[i] = cm;
		break;
	    case 8:
		cm = new ColumnMetadata(tableDef[i].getName(), 9);
		cmArray[i] = cm;
		break;
	    case 11:
		cm = new ColumnMetadata(tableDef[i].getName(), 4);
		cmArray[i] = cm;
		break;
	    case 12:
		cm = new ColumnMetadata(tableDef[i].getName(), 5);
		cmArray[i] = cm;
		break;
	    case 14:
		cm = new ColumnMetadata(tableDef[i].getName(), 5);
		cmArray[i] = cm;
		break;
	    case 15:
		cm = new ColumnMetadata(tableDef[i].getName(), 5);
		cmArray[i] = cm;
		break;
	    default:
		System.out.println("Unknown Type");
		cm = new ColumnMetadata(tableDef[i].getName(), 5);
		cmArray[i] = cm;
		break;
	    }
	    // cm is always set here because every branch of the switch, including default, assigns it.
	    if (this.columnnamesToLowercase) {
		cm.setName(cm.getName().toLowerCase());
	    }
	}
	// Rename column if needed
	if (this.columnRenames != null) {
	    for (int i = 0; i < cmArray.length; i++) {
		String newName = this.columnRenames.getProperty(cmArray[i]
			.getName());
		if (newName == null) {
		    newName = this.columnRenames.getProperty(cmArray[i]
			    .getName().toLowerCase());
		}
		if (newName == null) {
		    newName = this.columnRenames.getProperty(cmArray[i]
			    .getName().toUpperCase());
		}
		if (newName != null) {
		    cmArray[i].setName(newName);
		}
	    }
	}
	rm = new RowMetadata("", cmArray);
    }

    public void close() throws Exception {
	try {
	    // The query is closed only while the connection is still open, but the geometry builder is
	    // closed in either case.
	    if (conn != null && !conn.isClosed() && spatialQuery != null) {
		spatialQuery.close();
	    }
	    if (gb != null) {
		gb.close();
	    }
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	} finally {
	    // All state is cleared even if closing fails, so a closed iterator can't be reset or read
	    // again.
	    layer = null;
	    rm = null;
	    conn = null;
	    sqlConstruct = null;
	    spatialQuery = null;
	    tableDef = null;
	    next = null;
	    cols = null;
	    filters = null;
	    version = null;
	    gb = null;
	}
    }

    public boolean hasNext() throws Exception {
	// After the lazy reset, next already holds the first row, so an empty result gives false right
	// away.
	if (!isInitDone) {
	    reset();
	}
	return next != null;
    }

    public Object next() throws Exception {
	long start = 0;
	try {
	    if (!isInitDone) {
		reset();
	    }
	    // Timing starts after any lazy reset, so reset time is not counted as row-read time; start
	    // stays 0 if reset throws, and then no stat is recorded.
	    start = System.currentTimeMillis();
	    Row returnRow = next;
	    next = null;
	    SeRow row = spatialQuery.fetch();
	    if (row != null) {
		Row newRow = rm.createRow();
		// Values are read by position, which relies on the metadata, tableDef and cols all keeping
		// the table's column order.
		for (int i = 0; i < rm.size(); i++) {
		    int type = tableDef[i].getType();
		    switch (type) {
		    case 1:
			// Short values are widened to Integer; a null value leaves the column unset.
			Short s = row.getShort(i);
			if (s != null) {
			    try {

				Integer iger = new Integer(s.intValue());
				newRow.column(i).set(iger);
			    } catch (Exception e) {
			    }
			}
			break;
		    case 2:
			newRow.column(i).set(row.getInteger(i));
			break;
		    case 3:
			newRow.column(i).set(row.getDouble(i));
			break;
		    case 4:
			newRow.column(i).set(row.getDouble(i));
			break;
		    case 5:
			newRow.column(i).set(row.getString(i));
			break;
		    case 7:
			// The timestamp is set only when the indicator equals 2; otherwise the column is left
			// unset.
			int test = row.getIndicator(i);
			if (test == 2) {
			    newRow.column(i).set(
				    new Timestamp(row.getTime(i)
					    .getTimeInMillis()));
			}
			break;
		    case 8:
			SeShape shape = row.getShape(i);
			// The SDE shape is converted to a JTS Geometry using the builder, which has a fixed
			// precision model.
			Geometry g = gb.createGeometry(shape);
			newRow.column(i).set(g);
			break;
		    case 11:
			newRow.column(i).set(row.getLong(i));
			break;
		    default:
			// Every type without its own case is read as a string.
			newRow.column(i).set(row.getString(i));
			break;
		    }
		}
		next = newRow;
	    }
	    return returnRow;
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	} finally {
	    if (start > 0) {
		double elapsed = (System.currentTimeMillis() - start) / 1000.0;
		GlobalRessources.getInstance().updateStat(
			"stat.arcsde.readrow", elapsed);
	    }
	}
    }

    /**
     * Can also be called to restart iteration: it closes any previous query and runs a new one
     * from the beginning.
     */
    public void reset() throws Exception {
	long start = System.currentTimeMillis();
	try {
	    if (rm == null) {
		createRowMetadata();
	    }
	    if (spatialQuery != null) {
		spatialQuery.close();
	    }
	    spatialQuery = new SeQuery(conn, cols, sqlConstruct);
	    if (version != null) {
		// When a version is given, the query is pinned to that version's state id.
		spatialQuery.setState(version.getStateId(),
			new SeObjectId(-1L), 0);
	    }
	    spatialQuery.prepareQuery();
	    if (filters != null) {
		spatialQuery
			.setSpatialConstraints((short) 3, false,
				filters);
	    }
	    spatialQuery.execute();
	    // isInitDone must be set before the prefetching next() call, otherwise next() would call
	    // reset again and recurse. The value that call returns is null and is discarded.
	    this.isInitDone = true;
	    // Prefetch the first row
	    this.next();
	} catch (SeException e) {
	    Exception newExp = SDEUtil.extractSDEError(e);
	    throw newExp;
	} finally {
	    double elapsed = (System.currentTimeMillis() - start) / 1000.0;
	    GlobalRessources.getInstance().updateStat("stat.arcsde.execute",
		    elapsed);
	}
    }

    /**
     * Returns the layer's spatial column, renamed through an exact match first and then a
     * lowercase match; returns null after close.
     */
    public String getGeoColumn() {
	if (layer == null) {
	    return null;
	}
	String name = layer.getSpatialColumn();
	if (this.columnRenames != null && name != null) {
	    if (this.columnRenames.containsKey(name)) {
		name = this.columnRenames.getProperty(name);
	    } else if (this.columnRenames.containsKey(name.toLowerCase())) {
		name = this.columnRenames.getProperty(name.toLowerCase());
	    }
	}
	return name;
    }

    public Properties getColumnRenames() {
	return columnRenames;
    }

    public void setColumnRenames(Properties columnRenames) {
	this.columnRenames = columnRenames;
    }

    /**
     * Takes effect only when reset next builds the query, and fails after close because
     * sqlConstruct is null by then.
     */
    public void setFilter(String filter) {
	sqlConstruct.setWhere(filter);
    }

}
