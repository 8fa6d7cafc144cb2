/*
 * Handles spatial analysis requests: it reads rows from a named datasource, narrows them with a
 * predicate filter and an optional spatial expression, and then returns them, turns them into a
 * session dynamic layer, or also fetches map data. execute maps the operation name to a mode, and
 * doAnalyze reads every parameter from the request's input row. analyze builds and drains a chain
 * of iterators into a row list. createDynamicLayer writes that list through a shapefile write
 * command into a temporary datasource and registers the written file as a layer. State is shared
 * through the session: saved collections, dynamic layers and the last layer extent.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.session.server.DynamicLayer;
import com.vellatra.cbinfo.util.FilterUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;

public class SpatialAnalyzeHandler implements RequestHandlerInterface {
    private static final String DATASOURCE = "datasource";
    public static final String COMMAND = "command";
    public static final String SAVENAME = "savename";

    private static final String TEMPDATASOURCE = "tempdatasource";
    private static final String TEMPLINEDATASOURCE = "templinedatasource";
    private static final String TEMPPOLYGONDATASOURCE = "temppolygondatasource";
    private static final String TEMPPOINTDATASOURCE = "temppointdatasource";

private static final String DYNAMICLAYER = "dynamiclayer";
    private static final String LINEDYNAMICLAYER = "linedynamiclayer";
    private static final String POLYGONDYNAMICLAYER = "polygondynamiclayer";
    private static final String POINTDYNAMICLAYER = "pointdynamiclayer";

    private static final String FILTER = "filter";
    private static final String FILTER_BASE64 = "filter_base64";
    private static final String MAXROWS = "maxrows";

    private static final String SPATIALEXPRESSION = "spatialexpression";
    private static final String SPATIALEXPRESSION_BASE64 = "spatialexpression_base64";

/**
 * Modes are ordered so doAnalyze can test them with >=; each higher mode also does all the work of
 * the lower ones.
 */
private static int ANALYZE = 0;
    private static int ANALYZE_AND_CREATE_DYNAMICLAYER = 1;
    private static int ANALYZE_AND_CREATE_MAP = 2;

    public SpatialAnalyzeHandler() {
    }

    public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
        // Operation names are matched ignoring case, so "Analyze" selects the same mode as
        // "analyze".
        if(req.getOperationName().equalsIgnoreCase("analyze")) {
            return doAnalyze(sessionState, req, ANALYZE, lastResult);
        } else if(req.getOperationName().equalsIgnoreCase("analyze-and-create-dynamiclayer")) {
            return doAnalyze(sessionState, req, ANALYZE_AND_CREATE_DYNAMICLAYER, lastResult);
        } else if(req.getOperationName().equalsIgnoreCase("analyze-and-create-map")) {
            return doAnalyze(sessionState, req, ANALYZE_AND_CREATE_MAP, lastResult);
        } else {
            throw new Exception("Unknown operation: " + req.getOperationName());
        }
    }

    private PCollection doAnalyze(SessionState sessionState, SimpleRequest req, int function, PCollection lastResult) throws Exception,
            RowstorageSQLException {
        PCollection result = null;
        Row ir = req.getInput().toRow();

        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ir);

        int maxrows = getMaxRows(ir);
        String filter = getFilter(ir);
        if(filter != null) {
            ir = FilterUtil.addFilterColumns(filter, ir);
        }
        String spatialExpression = getSpatialExpression(ir);

        String savename = getColumnValue(ir, SAVENAME, null, false);
        String datasource = getColumnValue(ir, DATASOURCE, null, false);
        String command = getColumnValue(ir, COMMAND, "read", false);

        // The old collection is removed before analysis runs, so if analyze throws, nothing stays
        // saved under this name.
        if(savename != null) {
            ses.removePCollection(savename);
        }

DatasourceManager dm = ses.getDatasourceManager();

        AnalyzeResult analyzeResult = analyze(dm, datasource, command, filter, spatialExpression, maxrows, ir);
        if(savename != null) {
            // The row list is null when no row matched, and that null is what gets saved.
            ses.savePCollection(savename, analyzeResult.rowList, false);
        }

// For example, mode 2 (create-map) passes both tests: it builds the layer and then fetches map
// data. Mode 1 builds the layer and returns null, because result is set only in the map branch.
if(function >= ANALYZE_AND_CREATE_DYNAMICLAYER) {
            createDynamicLayer(ses, dm, analyzeResult, ir);
            if(function >= ANALYZE_AND_CREATE_MAP) {
            SimpleRequest mapReq = new SimpleRequest("map", "get-map-data");
            // The map request gets the same input row, including any columns added for the filter,
            // so the map handler sees the same parameters.
            mapReq.setInput(ir);
            Request output = sessionState.getRequestManager().execute(mapReq, lastResult);
            if(output != null) {
                result = output.getOutput();
            }
        }
        } else {
            result = analyzeResult.rowList;
        }
        return result;
    }

    private int getMaxRows(Row ir) throws Exception {
        int maxrows = -1;
        try {
            // A missing or blank value gives "-1", which means no row limit. "50" caps the filter
            // at 50 rows, and "abc" ends up in the exception below.
            maxrows = Integer.parseInt(getColumnValue(ir, MAXROWS, "-1", false));
        } catch(Exception e) {
            throw new Exception("Input parameter 'maxrows' is not numeric.");
        }
        return maxrows;
    }

    private String getFilter(Row ir) throws Exception {
        // With no filter given this returns "true", which is non-empty, so analyze still wraps the
        // iterator in a FilterIterator with that predicate.
        String filter = getColumnValue(ir, FILTER, "true", false).trim();
        return filter;
    }

    private String getSpatialExpression(Row ir) throws Exception {
        String spatialExpression = getColumnValue(ir, SPATIALEXPRESSION, "", false).trim();
        return spatialExpression;
    }

    /**
     * Builds a chain of iterators: the datasource command's iterator, then a FilterIterator, then
     * a SpatialFilterIterator. It copies the rows out before the finally block closes everything,
     * so the returned list never depends on an open iterator.
     */
    private AnalyzeResult analyze(DatasourceManager dm, String datasource, String command, String filter, String spatialExpression,
            int maxrows, Row ir) throws Exception {
        Connection con = null;
        SpatialIterator iter = null;
        try {
            RowList result = null;
            // Without a datasource, iter stays null here and only the spatial step below can
            // supply one.
            if(datasource != null) {
                Datasource ds = dm.getDatasource(datasource);
                StandardMapserverDatasourceContext context = (StandardMapserverDatasourceContext) ds.getContext();
                con = ds.getEndpoint().createConnection();
                // The command name defaults to "read" in doAnalyze; the input row is also passed
                // in as the command's context.
                iter = (SpatialIterator) con.createIterator(ds.getCommand(command), context, ir);
                if(iter != null) {
                    if(filter != null && !filter.equals("")) {
                        Predicate p = new Predicate(filter);
                        // maxrows of -1 (the default) selects the uncapped FilterIterator.
                        if(maxrows > -1) {
                            iter = new FilterIterator(iter, p, maxrows);
                        } else {
                            iter = new FilterIterator(iter, p);
                        }
                    }
                }
            }

            if(spatialExpression != null && !spatialExpression.equals("")) {
                DatasourceExpression expr = new DatasourceExpression(spatialExpression);
                // The spatial filter wraps whatever iterator exists at this point, which may be
                // null when no datasource was named.
                iter = new SpatialFilterIterator(expr, iter, dm, ir);
            }

            // When the iterator is empty, result stays null rather than becoming an empty list,
            // and callers test for that null.
            if(iter != null && iter.hasNext()) {
                result = StandardMapserverDatasourceContext.getRowList(iter);
            }

            AnalyzeResult analyzeResult = new AnalyzeResult();
            analyzeResult.rowList = result;
            // The geometry column is taken from the outermost iterator in the chain;
            // createDynamicLayer uses it to find the WKT column.
            analyzeResult.geometryColumn = iter != null ? iter.getGeoColumn() : null;
            return analyzeResult;
        } finally {
            if(iter != null) {
                // The iterator is closed before its connection, since it reads through that
                // connection.
                iter.close();
                iter = null;
            }
            if(con != null) {

                try {
                    // Each cleanup call has its own empty catch, so a failed rollback still lets
                    // close run. Errors here never replace the returned result or an exception
                    // already thrown.
                    con.rollbackTransaction();
                } catch(Exception e) {
                }
                try {
                    con.close();
                } catch(Exception e) {
                }
                con = null;
            }
        }
    }

    private void createDynamicLayer(CBInfoServerSession ses, DatasourceManager dm, AnalyzeResult ar, Row ir) throws Exception,
            ExprException {
        Row tempOutputRow = null;
        Connection tempCon = null;
        String geometryType = null;
        // Names fall back in layers. The polygon, line and point layer names default to
        // dynamiclayer; tempdatasource defaults to the dynamiclayer name too; each typed temp
        // datasource defaults to tempdatasource. For example, with only dynamiclayer="hits", every
        // layer and temp datasource name is "hits".
        String dynamiclayer = getColumnValue(ir, DYNAMICLAYER, null, false);
        String polygonDynamiclayer = getColumnValue(ir, POLYGONDYNAMICLAYER, dynamiclayer, false);
        String lineDynamiclayer = getColumnValue(ir, LINEDYNAMICLAYER, dynamiclayer, false);
        String pointDynamiclayer = getColumnValue(ir, POINTDYNAMICLAYER, dynamiclayer, false);
        String tempDatasource = getColumnValue(ir, TEMPDATASOURCE, dynamiclayer, false);
        String tempPolygonDatasource = getColumnValue(ir, TEMPPOLYGONDATASOURCE, tempDatasource, false);
        String tempLineDatasource = getColumnValue(ir, TEMPLINEDATASOURCE, tempDatasource, false);
        String tempPointDatasource = getColumnValue(ir, TEMPPOINTDATASOURCE, tempDatasource, false);
        try {
            // FIRST REMOVE ALL OLD DYNAMIC LAYERS
            removeDynamicLayers(ses, dynamiclayer, lineDynamiclayer, polygonDynamiclayer, pointDynamiclayer);

            if(ar != null && ar.rowList != null && ar.rowList.size() > 0) {
                // OK - WE HAVE DATA - CREATE LAYER TO USE
                Datasource tempDs = null;
                if(geometryType == null) {
                    // The type is read only from the first row, so a mixed result is written as
                    // the type of that row.
                    geometryType = getGeometryTypeString(ar.rowList, ar.geometryColumn);
                }
                tempDs = getTempDatasource(geometryType, dm, tempDatasource, tempPolygonDatasource, tempLineDatasource,
                        tempPointDatasource);
                dynamiclayer = getDynamicLayer(geometryType, dynamiclayer, lineDynamiclayer, polygonDynamiclayer, pointDynamiclayer);
                // Reached only when no layer name resolved for this geometry type, since each
                // typed name falls back to dynamiclayer.
                if(dynamiclayer == null) {
                    throw new Exception("Input parameter 'dynamiclayer' missing.");
                }
                tempCon = tempDs.getEndpoint().createConnection();
                tempCon.beginTransaction();
                // The write command is expected to return a row holding "filename" and
                // "boundingbox", which are read below.
                tempOutputRow = (Row) tempCon.execute(new SHPCreateAndWriteCommand(), tempDs.getContext(), ar.rowList);
                // This commit comes before the finally rollback, so that rollback only undoes work
                // when something failed before this point.
                tempCon.commitTransaction();
            }
            // tempOutputRow is non-null only when rows were written, so no layer is added for an
            // empty result.
            if(tempOutputRow != null) {
                DynamicLayer dl = new DynamicLayer(dynamiclayer, tempOutputRow.column("filename").toString());
                dl.setVisible(true);
                ses.addDynamicLayer(dl);
                String extent = tempOutputRow.column("boundingbox").toString();
                // The bounding box is stored as the session's last layer extent, where other code
                // can read it.
                ses.setLastCreatedLayerExtent(extent);
            }
        } finally {
            if(tempCon != null) {

                try {
                    tempCon.rollbackTransaction();
                } catch(Exception e) {
                }
                try {
                    tempCon.close();
                } catch(Exception e) {
                }
                tempCon = null;
            }
        }
    }

    private Datasource getTempDatasource(String geometryType, DatasourceManager dm, String tempDatasource, String tempPolygonDatasource,
            String tempLineDatasource, String tempPointDatasource) throws Exception {
        Datasource tempDs;
        // Matching uses substrings, so "multipolygon" picks the polygon datasource, "linestring"
        // and "multilinestring" the line one, and "multipoint" the point one. A type with none of
        // these, such as "geometrycollection", uses the general temp datasource.
        if(geometryType.indexOf("polygon") >= 0) {
            tempDs = dm.getDatasource(tempPolygonDatasource);
        } else if(geometryType.indexOf("line") >= 0) {
            tempDs = dm.getDatasource(tempLineDatasource);
        } else if(geometryType.indexOf("point") >= 0) {
            tempDs = dm.getDatasource(tempPointDatasource);
        } else {
            tempDs = dm.getDatasource(tempDatasource);
        }
        return tempDs;
    }

    private String getDynamicLayer(String geometryType, String dynamiclayer, String lineDynamiclayer, String polygonDynamiclayer,
            String pointDynamiclayer) {
        // Uses the same substring rules as getTempDatasource so the layer name and the datasource
        // always agree; an unmatched type keeps the general dynamiclayer name.
        if(geometryType.indexOf("polygon") >= 0) {
            dynamiclayer = polygonDynamiclayer;
        } else if(geometryType.indexOf("line") >= 0) {
            dynamiclayer = lineDynamiclayer;
        } else if(geometryType.indexOf("point") >= 0) {
            dynamiclayer = pointDynamiclayer;
        }
        return dynamiclayer;
    }

    private String getGeometryTypeString(RowList sourceRowList, String geoCol) {
        String geometryType;
        Row r = sourceRowList.row(0);
        if(geoCol == null || geoCol.equals("")) {
            // Falls back to the "shape_wkt" column when the iterator reported no geometry column.
            geoCol = "shape_wkt";
        }
        String s = r.column(geoCol).toString();
        // This takes the WKT text before "(", for example "MULTIPOLYGON (((0 0, ...)))" gives
        // "multipolygon". A value with no "(", such as "POINT EMPTY", is used whole.
        int paren = s.indexOf("(");
        geometryType = (paren >= 0 ? s.substring(0, paren) : s).trim().toLowerCase();
        return geometryType;
    }

    private void removeDynamicLayers(CBInfoServerSession ses, String dynamiclayer, String lineDynamiclayer, String polygonDynamiclayer,
            String pointDynamiclayer) {
        // Null names are skipped. The same name may be removed more than once when the typed names
        // fell back to dynamiclayer.
        if(dynamiclayer != null) {
            ses.removeDynamicLayer(dynamiclayer);
        }
        if(polygonDynamiclayer != null) {
            ses.removeDynamicLayer(polygonDynamiclayer);
        }
        if(lineDynamiclayer != null) {
            ses.removeDynamicLayer(lineDynamiclayer);
        }
        if(pointDynamiclayer != null) {
            ses.removeDynamicLayer(pointDynamiclayer);
        }
    }

    /**
     * A column that is missing, null or blank gives defaultValue; with isRequired set, it throws
     * naming the parameter instead.
     */
    private String getColumnValue(Row ir, String columnName, String defaultValue, boolean isRequired) throws Exception {
        if(columnExistAndIsNotEmpty(ir, columnName)) {
            return ir.column(columnName).toString();
        }
        if(isRequired) {
            throw new Exception("Input parameter '" + columnName + "' missing.");
        }
        return defaultValue;
    }

    private boolean columnExistAndIsNotEmpty(Row r, String columnName) {
        if(r.getMetadata().columnExist(columnName)) {
            Column c = r.column(columnName);
            // A value of only whitespace counts as empty, so "  " is treated as absent and the
            // default applies.
            if(c != null && !c.isNull() && !c.isIndicatedNull() && !c.toString().trim().equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the drained rows together with the geometry column name, because the iterator that
     * knew that name is closed by the time createDynamicLayer needs it.
     */
    private class AnalyzeResult {
        RowList rowList = null;
        String geometryColumn = null;
    }
}
