/*
 * Produces, for each row of a first spatial iterator, a copy of that row whose geometry is
 * replaced by its symmetric difference with every geometry of a second input, applied in turn. The
 * second input is either passed in or read from a datasource. For a datasource, "read-spatial" is
 * tried first, filtered by the first source's bounding box, with "read" as the fallback, and the
 * rows are wrapped in a RowCacheIterator. hasNext() delegates to the first source. close() closes
 * the second input and any connection opened here, and closes the first source only when
 * closeIterators is set.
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

public class GeometrySymDiffIterator implements SpatialIterator {

    private SpatialIterator source1Iterator = null;
    private SpatialIterator source2Iterator = null;
    private Connection source2Connection = null;
    private Row inputRow = null;
    private String source1GeoColumn = null;
    private String source2GeoColumn = null;
    /**
     * Controls only whether close() closes the first source; the second input is closed in every
     * case.
     */
    private boolean closeIterators = false;

    public GeometrySymDiffIterator(SpatialIterator sourceIterator1,
            SpatialIterator sourceIterator2,
            boolean closeIterators) throws
            Exception {

        source1Iterator = sourceIterator1;
        source2Iterator = sourceIterator2;
        this.closeIterators = closeIterators;

        // Find the column in which the geometries are stored.

        if (sourceIterator1.getGeoColumn() == null) {
            source1GeoColumn = "shape_wkt";
        } else {
            source1GeoColumn = sourceIterator1.getGeoColumn();
        }

        if (sourceIterator2.getGeoColumn() == null) {
            source2GeoColumn = "shape_wkt";
        } else {
            source2GeoColumn = sourceIterator2.getGeoColumn();
        }
    }

    public GeometrySymDiffIterator(SpatialIterator source1Iterator,
            Datasource source2DS,
            boolean closeIterators) throws
            Exception {

        this.source1Iterator = source1Iterator;
        this.closeIterators = closeIterators;

        // Find the column in which the geometries are stored.

        if (source1Iterator.getGeoColumn() == null) {
            source1GeoColumn = "shape_wkt";
        } else {
            source1GeoColumn = source1Iterator.getGeoColumn();
        }

        Object source2Context = source2DS.getContext();
        source2Connection = source2DS.getEndpoint().createConnection();
        Command source2Command = source2DS.getCommand("read-spatial");
        Row r = null;

        // With the "read" fallback the filter row stays null, so the whole second datasource is
        // read.
        if (source2Command == null) {
            source2Command = source2DS.getCommand("read");
        } else {
            SpatialUtil su = new SpatialUtil();
            Envelope env = su.getBoundingBox(source1Iterator, 0);
            r = su.getBoundingBoxRow(env);
        }

        // The connection is stored in source2Connection so that close() can release it.
        source2Iterator = (SpatialIterator) source2Connection.
                createIterator(source2Command,
                        source2Context, r);

        if (source2Iterator.getGeoColumn() == null) {
            source2GeoColumn = "shape_wkt";
        } else {
            source2GeoColumn = source2Iterator.getGeoColumn();
        }

        // Cache the rows of source2Iterator, since it is reset and
        // read again for every row of source1Iterator.

        source2Iterator = new RowCacheIterator(source2Iterator);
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
        if (closeIterators && source1Iterator != null) {
            source1Iterator.close();
            source1Iterator = null;
        }

        if (source2Iterator != null) {
            source2Iterator.close();
            source2Iterator = null;
        }

        if (source2Connection != null) {
            source2Connection.close();
            source2Connection = null;
        }
    }

    @Override
    public boolean hasNext() throws Exception {
        return source1Iterator.hasNext();
    }

    @Override
    public Object next() throws Exception {
        if (hasNext()) {
            Row r1 = (Row) source1Iterator.next();
            Geometry g1 = r1.column(source1GeoColumn).toGeometry();
            Geometry g2;
            // The clone leaves the first source's geometry object untouched while the running
            // result is replaced.
            Geometry g_result = (Geometry) g1.clone(); // Make a copy of the original geometry to calculate the symmetric difference on.

            // Each row of the first source is combined with all rows of the second input, starting
            // from its first row.
            source2Iterator.reset();

            while (source2Iterator.hasNext()) {
                // Now go through all rows of the second source and calculate the symmetric difference.
                Row r2 = (Row) source2Iterator.next();
                g2 = r2.column(source2GeoColumn).toGeometry();
                // For example, the square (0,0)-(10,10) and the rectangle (5,0)-(15,10) give the
                // two strips (0,0)-(5,10) and (10,0)-(15,10); chained over several rows, the
                // result covers the area lying in an odd number of the geometries.
                g_result = g_result.symDifference(g2);
            }

            // Only the geometry column of the copied first-source row is replaced.
            Row result = r1.copy().toRow();
            result.column(source1GeoColumn).set(g_result);

            return result;
        }

        // Once the first source is exhausted, next() returns null instead of throwing.
        return null;
    }

    @Override
    public void reset() throws Exception {
        // Rewinds both inputs so that iteration starts again from the first row of the first
        // source.
        source1Iterator.reset();
        source2Iterator.reset();
    }

    @Override
    public String getGeoColumn() {
        // Result rows keep the first source's layout, so its geometry column is reported.
        return source1GeoColumn;
    }
}
