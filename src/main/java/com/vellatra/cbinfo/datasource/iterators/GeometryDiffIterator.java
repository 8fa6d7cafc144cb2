/*
 * Produces, for each row of a source spatial iterator, a copy of that row whose geometry has every
 * geometry of a second "diff" input subtracted from it, one after another. The diff input is
 * either passed in or read from a datasource. For a datasource, the "read-spatial" command is
 * tried first, filtered by the source's bounding box, with "read" as the fallback, and the rows
 * are cached because next() resets and rereads the diff input for every source row. hasNext()
 * delegates to the source iterator. close() releases the diff iterator and any connection opened
 * here, and closes the source only when closeIterators is set.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public class GeometryDiffIterator implements SpatialIterator {

    private SpatialIterator sourceIterator = null;
    private SpatialIterator diffIterator = null;
    private Connection diffConnection = null;
    private Row inputRow = null;
    private String sourceGeoColumn = null;
    private String diffGeoColumn = null;
    /**
     * When true, close() also closes the source iterator; the diff iterator is closed by close()
     * whatever this flag says.
     */
    private boolean closeIterators = false;

    public GeometryDiffIterator(SpatialIterator sourceIterator,
            SpatialIterator diffIterator, boolean closeIterators) throws
            Exception {
        this.sourceIterator = sourceIterator;
        this.diffIterator = diffIterator;
        this.closeIterators = closeIterators;

        // A side without a declared geometry column is read from "shape_wkt"; getGeoColumn()
        // reports the source side's column.
        if (sourceIterator.getGeoColumn() == null) {
            sourceGeoColumn = "shape_wkt";
        } else {
            sourceGeoColumn = sourceIterator.getGeoColumn();
        }

        if (diffIterator.getGeoColumn() == null) {
            diffGeoColumn = "shape_wkt";
        } else {
            diffGeoColumn = diffIterator.getGeoColumn();
        }
    }

    public GeometryDiffIterator(SpatialIterator sourceIterator,
            Datasource diffDS, boolean closeIterators) throws Exception {
        this.sourceIterator = sourceIterator;
        this.closeIterators = closeIterators;

        if (sourceIterator.getGeoColumn() == null) {
            sourceGeoColumn = "shape_wkt";
        } else {
            sourceGeoColumn = sourceIterator.getGeoColumn();
        }

        // The connection is kept in diffConnection so that close() can release it together with
        // the diff iterator.
        Object diffContext = diffDS.getContext();
        diffConnection = diffDS.getEndpoint().createConnection();
        Command diffCommand = diffDS.getCommand("read-spatial");
        Row r = null;

        // Without a "read-spatial" command the plain "read" command runs with a null filter row;
        // with it, the filter row carries the source iterator's bounding box with a buffer of 0.
        if (diffCommand == null) {
            diffCommand = diffDS.getCommand("read");
        } else {
            SpatialUtil su = new SpatialUtil();
            Envelope env = su.getBoundingBox(sourceIterator, 0);
            r = su.getBoundingBoxRow(env);
        }

        diffIterator = (SpatialIterator) diffConnection.createIterator(
                diffCommand, diffContext, r);

        if (diffIterator.getGeoColumn() == null) {
            diffGeoColumn = "shape_wkt";
        } else {
            diffGeoColumn = diffIterator.getGeoColumn();
        }

        // The cache lets reset() in next() replay the diff rows for each source row instead of
        // querying the datasource again.
        diffIterator = new RowCacheIterator(diffIterator);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();

        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() throws Exception {
        if (closeIterators && sourceIterator != null) {
            sourceIterator.close();
            sourceIterator = null;
        }

        if (diffIterator != null) {
            diffIterator.close();
            diffIterator = null;
        }

        if (diffConnection != null) {
            diffConnection.close();
            diffConnection = null;
        }
    }

    @Override
    public boolean hasNext() throws Exception {
        return sourceIterator.hasNext();
    }

    @Override
    public Object next() throws Exception {
        if (hasNext()) {
            Row r1 = (Row) sourceIterator.next();
            Geometry g1 = r1.column(sourceGeoColumn).toGeometry();
            Geometry g2;
            // A null source geometry skips the subtraction loop, and the result row keeps a null
            // geometry.
            Geometry g_result = (g1 == null ? null : (Geometry) g1.clone());  // Make a copy of the original geometry to subtract the diff geometries from.

            // Every source row must be compared with all diff rows, so the diff input is rewound
            // first.
            diffIterator.reset();

            while (g_result != null && diffIterator.hasNext()) {
                // Now go through all diff masters and calculate the difference.
                Row r2 = (Row) diffIterator.next();
                g2 = r2.column(diffGeoColumn).toGeometry();
                // For example, the square (0,0)-(10,10) minus the rectangle (5,0)-(15,10) leaves
                // (0,0)-(5,10); diff rows with a null geometry are ignored.
                if (g2 != null) g_result = g_result.difference(g2);
            }

            // The result is written into r1.copy() rather than into r1 itself, with only the
            // source geometry column replaced.
            Row result = r1.copy().toRow();
            result.column(sourceGeoColumn).set(g_result);

            return result;
        }

        // Once the source is exhausted, next() returns null instead of throwing.
        return null;
    }

    @Override
    public void reset() throws Exception {
        sourceIterator.reset();
        diffIterator.reset();
    }

    @Override
    public String getGeoColumn() {
        return sourceGeoColumn;
    }
}
