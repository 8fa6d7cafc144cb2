/*
 * Iterates over WFS features by loading them all at once into a MEMSpatialIterator on the first
 * hasNext or next call. With a URL, it fetches GML over HTTP as UTF-8, parses it with GMLParser
 * and uses "shape_wkt" as the geometry column. Otherwise it executes the stored get-feature
 * command with the context and input row and uses the context's geometry column. close drops the
 * URL and command but keeps any data already loaded.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.wfs.command.WFSGetFeatureCommand;
import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class WFSIterator implements SpatialIterator, CachingIterator {
    // TODO this solution is bad!!!!!!!!
    //      the WFSIterator should not use the MEMSpatialIterator, but just parse
    //      the gml one row at a time as it reads it from the wfs.

    MEMSpatialIterator memIter = null;
    private String url         = null;

    private WFSGetFeatureCommand getFeatureCommand = null;
    private WFSContext context = null;
    private Row input          = null;

    public WFSIterator(String url) throws Exception {
        this.url = url;
    }

    public WFSIterator(WFSContext context, WFSGetFeatureCommand getFeatureCommand, Row input) throws Exception {
        this.getFeatureCommand = getFeatureCommand;
        this.context = context;
        // Stores input.copy().toRow() rather than the caller's row; a null input stays null.
        if (input != null) this.input = input.copy().toRow();
    }

    protected void finalize() throws Throwable {
        try {
            // Garbage collection runs close, which only clears references.
            close();
        }
        finally {
            super.finalize();
        }
    }

    public void close() throws Exception { 
        url = null;
        getFeatureCommand = null;
    }

    public void reset() throws Exception {
        // Before the first load there is nothing to reset.
        if (memIter != null) memIter.reset();
    }

    public boolean hasNext() throws Exception {
        checkAndReadData();
        return memIter.hasNext();
    }

    public Object next() throws Exception {
        checkAndReadData();
        // Returns null at the end instead of throwing.
        if (hasNext()) return memIter.next();
        else return null;
    }

    private void checkAndReadData() throws Exception {
        if (memIter == null) {
            if(url != null){
                String gml = HttpUtil.getXml(url, null, null, "UTF-8", false);
                GMLParser parser = new GMLParser();
                RowList result = parser.getRowList(gml);
                WFSGetFeatureCommand.renameGeometryColumn(result, context);
                memIter = new MEMSpatialIterator(result, "shape_wkt", true);
            }else {
            
                // Get the rowlist
                RowList rl = (RowList) getFeatureCommand.execute(context, input);
                // A null result from the command still yields an iterator, built with a null row
                // list.
                if (rl == null) {
                    memIter = new MEMSpatialIterator(null, context.getGeometryColumn(), true);
                }else{
                    memIter = new MEMSpatialIterator(rl, context.getGeometryColumn(), true);
                }
            }
        }
    }

    /**
     * This is "shape_wkt" on the URL path, and the context's geometry column on the command path,
     * matching the column used by the in-memory iterator.
     */
    public String getGeoColumn() {
        if (context != null) return context.getGeometryColumn();
        return "shape_wkt";
    }
}
