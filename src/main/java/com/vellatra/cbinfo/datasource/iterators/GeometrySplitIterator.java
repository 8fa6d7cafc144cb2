/*
 * Cuts each source geometry with a set of linework and delivers one row per resulting piece, each
 * piece carrying the other values of its source row. The linework comes either from an iterator
 * that the constructor reads completely, or from a datasource that is queried again for each
 * source geometry inside a box around it. hasNext() and next() both call fillBufferIfNeeded(),
 * which consumes source rows until bufferRowList holds undelivered rows. bufferIndex points at the
 * next row to deliver, and bufferEmpty() compares it with the list size. Line strings go to
 * LineStringSplitter and polygons to PolygonSplitter. mustIntersect drops rows that were not cut
 * into at least two pieces, and rows whose geometry is null or of another type.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.global.LineStringSplitter;
import com.vellatra.jdaf.global.PolygonSplitter;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.LinearComponentExtracter;

import java.util.List;
import java.util.Vector;

public class GeometrySplitIterator implements SpatialIterator {

    private SpatialIterator sourceIterator = null;
    private Row inputRow = null;
    /**
     * Pieces produced from the current source row; rebuilt for each source row and emptied by
     * reset() and close().
     */
    private RowList bufferRowList = null;
    private int bufferIndex = 0;
    private String geoColumn = null;
    /**
     * Linear components of the current linework, replaced on each readLineworkFromIterator call
     * and set to null by close().
     */
    private Vector<Geometry> lineWork = new Vector<>();
    private Object lwDatasourceContext = null;
    private Connection lwDatasourceConnection = null;
    private Command lwDatasourceCommand = null;
    private final PrecisionModel pm = new PrecisionModel();
    /**
     * Default floating precision and SRID 0 for the pieces created by the splitters.
     */
    private final GeometryFactory gFact = new GeometryFactory(pm, 0);
    private boolean closeIterators = false;
    /**
     * When true, a source row yields output only if the linework actually cut it into two or more
     * pieces.
     */
    private boolean mustIntersect = false;

    public GeometrySplitIterator(SpatialIterator sourceIterator,
            SpatialIterator lineworkIterator, boolean mustIntersect,
            boolean closeIterators) throws Exception {
        this.sourceIterator = sourceIterator;
        this.closeIterators = closeIterators;
        this.mustIntersect = mustIntersect;

        if (sourceIterator.getGeoColumn() == null) {
            geoColumn = "shape_wkt";
        } else {
            geoColumn = sourceIterator.getGeoColumn();
        }

        // The linework iterator is read to the end here, so its linework stays fixed for every
        // source row; it is closed only if closeIterators is set.
        readLineworkFromIterator(lineworkIterator, closeIterators);
    }

    public GeometrySplitIterator(SpatialIterator sourceIterator,
            Datasource lineworkDS, boolean mustIntersect,
            boolean closeIterators) throws Exception {
        this.sourceIterator = sourceIterator;
        this.closeIterators = closeIterators;
        this.mustIntersect = mustIntersect;

        if (sourceIterator.getGeoColumn() == null) {
            geoColumn = "shape_wkt";
        } else {
            geoColumn = sourceIterator.getGeoColumn();
        }

        // Only the context, connection and command are stored; a non-null lwDatasourceConnection
        // is what makes fillBufferIfNeeded query fresh linework for each source geometry.
        lwDatasourceContext = lineworkDS.getContext();
        lwDatasourceConnection = lineworkDS.getEndpoint().createConnection();
        lwDatasourceCommand = lineworkDS.getCommand("read-spatial");

        // Falls back to "read" when the datasource has no "read-spatial" command.
        if (lwDatasourceCommand == null) {
            lwDatasourceCommand = lineworkDS.getCommand("read");
        }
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
        if (bufferRowList != null) {
            bufferRowList.removeAll();
            bufferRowList = null;
        }

        if (closeIterators && sourceIterator != null) {
            sourceIterator.close();
            sourceIterator = null;
        }

        // After close() lineWork is null, so the iterator cannot split any further rows.
        if (lineWork != null) {
            lineWork.removeAllElements();
            lineWork = null;
        }

        if (lwDatasourceConnection != null) {
            lwDatasourceConnection.close();
            lwDatasourceConnection = null;
        }
    }

    @Override
    public boolean hasNext() throws Exception {
        fillBufferIfNeeded();
        return (!bufferEmpty());
    }

    @Override
    public Object next() throws Exception {
        fillBufferIfNeeded();

        if (!bufferEmpty()) {
            // Delivers the row at bufferIndex and advances the index, so the next call moves on to
            // the following piece.
            Row r = bufferRowList.row(bufferIndex);
            bufferIndex++;

            return r;
        }

        return null;
    }

    @Override
    public void reset() throws Exception {
        // Discarding the buffer makes splitting restart at the first source row; linework read in
        // the constructor is not read again.
        sourceIterator.reset();

        if (bufferRowList != null) {
            bufferRowList.removeAll();
        }

        bufferRowList = null;
        bufferIndex = 0;
    }

    @Override
    public String getGeoColumn() {
        return geoColumn;
    }

    /**
     * Splits the next source rows by the linework until the buffer list holds
     * rows to deliver or the source iterator is exhausted.
     */
    private void fillBufferIfNeeded() throws Exception {
        // The outer loop repeats because a source row may produce no pieces, for example when
        // mustIntersect drops it.
        while ((bufferEmpty()) && (sourceIterator.hasNext())) {
            if (bufferRowList != null) {
                bufferRowList.removeAll();
            }

            Geometry g = null;
            Row sourceRow = null;
            // Takes the next source row; its geometry may still be null, which is handled below.
            while ((sourceRow == null) && (sourceIterator.hasNext())) {
                sourceRow = (Row) sourceIterator.next();
                g = sourceRow.column(geoColumn).toGeometry();
            }

            // The list is created from the source row's metadata, so every piece row has the same
            // columns as the source.
            bufferRowList = sourceRow.getMetadata().createRowList();

            // With mustIntersect, the buffer stays empty and the outer loop fetches the next
            // source row.
            if (g == null) {
                // Rows without geometry are passed through unchanged unless intersection is required.
                if (!mustIntersect) {
                    bufferRowList.add(sourceRow.copy().toRow());
                    bufferIndex = 0;
                }

                continue;
            }

            // Datasource linework is reloaded for each source geometry, limited to the area around
            // it.
            if (lwDatasourceConnection != null) {
                readLineworkFromDatasource(g);
            }

            // The splitters take the linework as an array.
            Geometry[] g2 = new Geometry[lineWork.size()];
            int i = 0;

            for (Geometry g3 : lineWork) {
                g2[i++] = g3;
            }

            // The type name is matched as a lowercase substring, so "MultiLineString" and
            // "MultiPolygon" take the same branches as their single forms.
            if (g.getGeometryType().toLowerCase().indexOf(
                    "linestring") >= 0) {
                LineStringSplitter ls = new LineStringSplitter(gFact, 0.001);
                List<LineString> lineStringList = ls.split(g, g2);

                // A single piece means the linework did not cut the line, so with mustIntersect
                // the row is skipped.
                if ((mustIntersect) && (lineStringList.size() <= 1)) {
                    continue;
                }

                for (LineString l : lineStringList) {
                    // Each piece gets its own row in bufferRowList; the source values are copied
                    // first, then the geometry column is overwritten with the piece.
                    Row r = bufferRowList.createRow();
                    r.copyValues(sourceRow);
                    r.column(geoColumn).set(l);
                }

                bufferIndex = 0;
            } else if (g.getGeometryType().toLowerCase().indexOf(
                    "polygon") >= 0) {

                PolygonSplitter ps = new PolygonSplitter(gFact);
                List<Polygon> polygonList = ps.split(g, g2);

                if ((mustIntersect) && (polygonList.size() <= 1)) {
                    continue;
                }

                for (Polygon p : polygonList) {
                    Row r = bufferRowList.createRow();
                    r.copyValues(sourceRow);
                    r.column(geoColumn).set(p);
                }

                bufferIndex = 0;
            } else {

                // If it is of unknown type don't do the splitting, but add the source row if this is allowed. If this is not allowed, just continue on with the next source row.

                if (!mustIntersect) {
                    // The copied row keeps the source geometry unsplit.
                    Row r = bufferRowList.createRow();
                    r.copyValues(sourceRow);

                    bufferIndex = 0;
                }

            }
        }
    }

    private void readLineworkFromDatasource(Geometry g) throws Exception {
        // Create a bounding box from the source geometry.

        SpatialUtil su = new SpatialUtil();
        // The query box is the envelope of g widened by 1 through SpatialUtil.addBuffer; the query
        // iterator is closed once its linework is read.
        Row bboxRow = su.getBoundingBoxRow(su.addBuffer(g.
                getEnvelopeInternal(), 1));
        SpatialIterator lwIterator = (SpatialIterator) lwDatasourceConnection.
                createIterator(lwDatasourceCommand, lwDatasourceContext,
                        bboxRow);
        readLineworkFromIterator(lwIterator, true);
    }

    private void readLineworkFromIterator(SpatialIterator lineworkIterator,
            boolean closeIterator) throws Exception {
        // Cleared first so that linework from an earlier source geometry does not build up.
        if (lineWork != null) {
            lineWork.removeAllElements();
        }

        String lwGeoColumn = null;

        if (lineworkIterator.getGeoColumn() == null) {
            lwGeoColumn = "shape_wkt";
        } else {
            lwGeoColumn = lineworkIterator.getGeoColumn();
        }

        while (lineworkIterator.hasNext()) {
            Geometry g = ((Row) lineworkIterator.next()).column(lwGeoColumn).
                    toGeometry();

            if (g != null) {
                // With forceToLineString set to true, linear rings such as polygon boundaries are
                // also returned as line strings, so polygons in the linework act as cutting lines.
                List l = LinearComponentExtracter.getLines(g, true);

                for (Object o : l) {
                    lineWork.add(((Geometry) o));
                }
            }
        }

        if (closeIterator) {
            lineworkIterator.close();
            lineworkIterator = null;
        }
    }

    private boolean bufferEmpty() throws Exception {
        // A null list, or an index at or past the end of the list, counts as empty and triggers a
        // refill.
        return (bufferRowList == null) || (bufferIndex >= bufferRowList.size());
    }
}
