/*
 * Builds the iterator shared by the ArcSDE read commands. createIterator checks the table and
 * geometry column names, creates the SDE layer and table, and may look up a version. It then
 * passes these to the subclass's createSDEIterator and sets a column rename and a row filter on
 * the iterator it gets back. execute is not supported and always throws.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

import java.util.Properties;

public abstract class SDEAbstractReadCommand implements SDECommandInterface {

    /**
     * Set by each subclass constructor and returned by getName; it stays null if a subclass never
     * sets it.
     */
    protected String commandName = null;

    public void remove() throws Exception {
    }

    public SDEAbstractReadCommand() {
    }

    public String getName() {
        return commandName;
    }

    public String getDescription() {
        return null;
    }

    public Iterator createIterator(SDEConnection conn, SDEContext context, Object input) throws Exception {
        // Reconnects first so that the SeConnection fetched below is usable.
        conn.checkAndReconnect();
        String table = context.getTableName();
        String geocolumn = context.getTableGeoColumn();
        // A null or empty table or geometry column name fails here, before any SDE object is
        // created.
        if (table == null || table.equals(""))
            throw new Exception("ArcSDE tablename is missing");

        if (geocolumn == null || geocolumn.equals(""))
            throw new Exception("Name of geometrycolumn for ArcSDE table '" + table + "' is missing");


        SeConnection seConn = conn.getSeConnection();
        SeLayer seLayer = new SeLayer(seConn, table, geocolumn);
        SeTable seTable = new SeTable(seConn, seLayer.getQualifiedName());

        SeVersion version = null;
        // The lookup runs only when getVersion is set, but the query uses getVersionName and
        // getVersionOwner. The first match wins, and if nothing matches the version stays null.
        if (context.getVersion() != null && !context.getVersion().equals("")) {
            String where = "name='" + context.getVersionName() + "' and owner='" + context.getVersionOwner(seConn) + "'";
            SeVersion[] seVersions = seConn.getVersionList(where);
            if (seVersions!=null && seVersions.length>0) {
                version = seVersions[0];
            }
        }
        // The input is cast to Row, so it must be a Row or null.
        Iterator iter = createSDEIterator((Row) input, seConn, seLayer, seTable, version);
        if (iter == null) {
            // A null result from the subclass, for example a search box outside the layer extent,
            // becomes an empty in-memory iterator with a shape_wkt column, so callers never get
            // null.
            iter = new MEMSpatialIterator(null, "shape_wkt", true);
        } else {
            // A rename is set only when both names are present and differ regardless of case. It
            // maps the table's geometry column to the context's geometry column name.
            if (context.getGeometryColumn() != null && context.getTableGeoColumn() != null &&
                !context.getGeometryColumn().equalsIgnoreCase(context.getTableGeoColumn())) {
                Properties columnRenames = new Properties();
                columnRenames.setProperty(context.getTableGeoColumn(), context.getGeometryColumn());
                ((SDEIterator)iter).setColumnRenames(columnRenames);
            }
            
            if (context.getTableFilter() != null && !context.getTableFilter().equals("")) {
                String filter = context.getTableFilter();
                // Before the filter reaches the iterator, it is passed through
                // StringUtil.replaceParameters with the input row and the "[" and "]" delimiters.
                filter = StringUtil.replaceParameters(filter, (Row) input, "[", "]");
                ((SDEIterator)iter).setFilter(filter);
            }
        }
        return iter;
    }

    
    
    /**
     * Returns the iterator for the given layer and version, or null when there can be no results.
     */
    protected abstract SDEIterator createSDEIterator(Row inputRow, SeConnection seConn, SeLayer seLayer, SeTable seTable, SeVersion version) throws Exception;

    
    /**
     * Read commands work only through createIterator.
     */
    public PCollection execute(SDEConnection cennection, SDEContext context, Object input) throws Exception {
        throw new Exception("execute is not supported in command '" + getName() + "'");

    }
}
