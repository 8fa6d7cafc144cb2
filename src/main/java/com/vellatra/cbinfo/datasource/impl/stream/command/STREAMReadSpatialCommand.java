/*
 * Reads only rows whose geometry intersects a rectangle taken from the input row, under the name
 * read-spatial. It inherits execute, which calls this overridden createIterator, so the filtered
 * chain is what the context turns into a RowList. The chain is the CSV table reader, an optional
 * rename step, then a filter on the geometry column before the context composes it.
 */
package com.vellatra.cbinfo.datasource.impl.stream.command;

import com.vellatra.cbinfo.datasource.impl.stream.CsvFileTable;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMIterator;
import com.vellatra.cbinfo.datasource.impl.stream.StreamInterface;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;

public class STREAMReadSpatialCommand extends STREAMReadCommand {

    /**
     * Constructor.
     * 
     * @throws Exception
     *             .
     */
    public STREAMReadSpatialCommand() throws Exception {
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
    public SpatialIterator createIterator(STREAMEndpoint endpoint,
            STREAMContext context, PCollection input) throws Exception {
        StreamInterface table = new CsvFileTable(context.getFilename());
        table.setMode(StreamInterface.MODE_READFILE);
        Iterator baseIterator = new STREAMIterator(table,
                context.getGeometryColumn());

        // Rename columns
        if (context.getColumnRenames() != null) {
            baseIterator = new ColumnRenameIterator(baseIterator,
                    context.getColumnRenames());
        }

        SpatialUtil su = new SpatialUtil();
        Envelope env = su.getEnvelopeFromRow((Row) input);

        // Builds a closed rectangle ring from the envelope: for minX 0, minY 0, maxX 10, maxY 5 it
        // gives POLYGON((0.0 0.0,0.0 5.0,10.0 5.0,10.0 0.0,0.0 0.0)), with the first corner
        // repeated to close the ring.
        String wkt = "POLYGON((" + env.getMinX() + " " + env.getMinY() + ","
                + env.getMinX() + " " + env.getMaxY() + "," + env.getMaxX()
                + " " + env.getMaxY() + "," + env.getMaxX() + " "
                + env.getMinY() + "," + env.getMinX() + " " + env.getMinY()
                + "))";

        // With geometry column geom the expression reads geom!=null and intersects(geom,
        // ToGeometry('POLYGON(...)')), so rows without geometry are dropped before the
        // intersection test.
        String exprStr = context.getGeometryColumn() + "!=null"
                + " and intersects(" + context.getGeometryColumn()
                + ", ToGeometry('" + wkt + "'))";
        FilterIterator iter = new FilterIterator(baseIterator, new Predicate(
                exprStr));
        // The filter is given the geometry column name explicitly.
        iter.setGeoColumn(context.getGeometryColumn());

        Iterator iter2 = context.composeIterator(iter, (Row) input);
        return (SpatialIterator) iter2;

    }

}
