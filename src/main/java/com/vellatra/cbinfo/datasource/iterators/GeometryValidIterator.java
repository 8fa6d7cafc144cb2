/*
 * Checks the geometry of each row from a master spatial iterator. Depending on inverse, it passes
 * on only rows with a valid geometry, or, in their place, error rows describing invalid or null
 * geometries. The predicates and the error expression are built on the first non-null row, once
 * the geometry column is known. The error row layout is also built there, by composing two extra
 * columns with that row's own metadata. validateRow() decides whether a row is in error and fills
 * the error columns.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class GeometryValidIterator extends AbstractReadAheadIterator {

    private static final String ERROR = "error";
    private static final String OK = "ok";
    private static final String GEOMETRY_IS_NULL = "Geometry is null";
    /**
     * -1 marks that the expressions and the error layout have not been built yet.
     */
    private int geoColumnIdx = -1;
    private boolean inverse = false;

    /**
     * The two columns added to error rows: the geometry error text and the outcome of the overlap
     * test.
     */
    private ColumnMetadata[] errorCm = {
            new ColumnMetadata("geometry_error", 5),
            new ColumnMetadata("geometry_overlap_test", 5)
    };
    private RowMetadata errorRm = new RowMetadata("",
            errorCm);
    private Predicate isNull = null;
    private Predicate isValid = null;
    private Predicate isOverlapTestOk = null;
    private StringExpression getGeometryError = null;

    /**
     * @param masterIterator
     * @param inverse If true, only error rows are returned; otherwise only valid rows.
     * @throws Exception
     */
    public GeometryValidIterator(SpatialIterator masterIterator, boolean inverse) throws
            Exception {
        super(masterIterator);
        this.inverse = inverse;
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
    protected Row getModifiedRow(Row r) throws Exception {
        if (r == null) {
            return null;
        }

        // Runs once; the column index and the expressions then stay as built from this first row.
        if (geoColumnIdx < 0) {
            String geoColumn = super.getGeoColumn();

            // Without a declared geometry column, "shape_wkt" is used.
            if (geoColumn == null) {
                geoColumn = "shape_wkt";
            }

            geoColumnIdx = r.getMetadata().columnIndex(geoColumn);

            String isNullExpr = "IsNull (" + geoColumn + ") ";

            isNull = new Predicate(isNullExpr);

            String isValidExpr = "IsValid (" + geoColumn + ") ";

            isValid = new Predicate(isValidExpr);

            String geometryErrorExpr = "GeometryError(" + geoColumn + ")";

            // Overlap test: common interior point of the geometry and a buffer of 100 around its centroid.

            String overlapErrorExpr = "CommonInteriorPoint(Buffer(Centroid (" +
                    geoColumn + "),100), " + geoColumn + ")";

            getGeometryError = new StringExpression(geometryErrorExpr);
            isOverlapTestOk = new Predicate(overlapErrorExpr);

            // The error rows get the two error columns plus the master row's columns.
            errorRm = RowMetadata.compose(errorRm, r.getMetadata());
        }

        Row errorRow = validateRow(r);

        if (inverse) { // Return only errorRow
            if (errorRow != null) {
                return errorRow;
            }

            return null;
        } else // Return only non errorRow
        {
            if (errorRow != null) {
                return null;
            }

            return r;
        }
    }

    private Row validateRow(Row r) throws Exception {
        // A null geometry counts as an error without the validity test being run.
        boolean geometryIsNull = isNull.evaluate(new RowAdapter(r));
        boolean error = true;

        if (geometryIsNull) {
            error = true;
        } else {
            error = !isValid.evaluate(new RowAdapter(r));
        }

        //Create error row
        if (error && r != null) {
            Row errorRow = errorRm.createRow();

            if (r != null) {
                // Values are copied by column name, so each master value lands in the column of
                // the same name in the error row.
                errorRow.copyValuesByColumnNames(r);
            }

            // A null geometry gets a fixed message, and the overlap column stays unset.
            if (r.column(geoColumnIdx).isNull()) {
                errorRow.column(errorCm[0].getName()).set(GEOMETRY_IS_NULL);
            } else {
                try {
                    String errorText = getGeometryError.evaluate(new RowAdapter(
                            r));
                    errorRow.column(errorCm[0].getName()).set(errorText);

                } catch (Exception e) {
                    // If the error expression throws, the exception text is stored as the error
                    // text.
                    errorRow.column(errorCm[0].getName()).set(e.toString());
                }

                try {
                    // Only whether the overlap expression throws is recorded; its boolean result
                    // is not used, so "ok" means that it evaluated.
                    isOverlapTestOk.evaluate(new RowAdapter(r));
                    errorRow.column(errorCm[1].getName()).set(OK);
                } catch (Exception e) {
                    errorRow.column(errorCm[1].getName()).set(ERROR);
                }
            }

            // A null return tells getModifiedRow that the geometry is valid.
            return errorRow;
        } else {
            return null;
        }
    }
}
