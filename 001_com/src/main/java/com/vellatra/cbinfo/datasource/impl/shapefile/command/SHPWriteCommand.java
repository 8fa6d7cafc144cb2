/*
 * Writes rows that carry geometries to a shapefile, appending when the target already exists, and
 * returns a row that describes the result. execute drives the steps in a fixed order. transform
 * first maps the input to a row list and splits multi-geometries into single ones. getFilename
 * then resolves the target path, and getGeometryType picks the shape type, inferring it from the
 * first row when the context gives none. append2Shapefile writes the rows, an external tool can
 * then build a spatial index, and createOutputRow reports the filename, type and bounding box. The
 * context is both read and updated here, since getFilename may store a generated temporary name
 * back into it.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.cbinfo.util.ShapeFileWriter;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.io.File;
import java.io.IOException;

/**
 * Command to write shapegeometries to a shapefiles. It is posible to append new geometries to 
 * existing shapefile, altough the rows of geometries must have the same definition.
 */
public class SHPWriteCommand extends SHPCommand {

    /**
     * Geometry names in lower case. getGeometryType matches them as prefixes of lower-cased WKT,
     * and transformFromMultiGeometry compares them to JTS geometry type names without regard to
     * case.
     */
    public static final String MULTIPOLYGON     = "multipolygon";
    public static final String POLYGON          = "polygon";
    public static final String LINESTRING       = "linestring";
    public static final String MULTILINESTRING  = "multilinestring";
    public static final String POINT            = "point";
    public static final String MULTIPOINT       = "multipoint";

    /**
     * Name of the output row and of its three columns, as built by createOutputRow.
     */
    public static final String SHAPEFILE        = "shapefile";
    public static final String FILENAME         = "filename";
    public static final String GEOMETRYTYPE     = "geometrytype";
    public static final String BOUNDINGBOX      = "boundingbox";

    /**
     * Constructor for a write command to a shapesfile
     * 
     * @throws Exception Sends the exception on
     */
    public SHPWriteCommand() throws Exception {
        // Default command name is "write".
        super("write");
    }

    /**
     * Lets subclasses or callers register the same write logic under another command name.
     */
    public SHPWriteCommand(String commandName) throws Exception {
        super(commandName);
    }
    
    /**
     * Command to write shapegeometries to a shapefiles. It is posible to append new geometries to 
     * existing shapefile, altough the rows of geometries must have the same definition.<br>
     * The filename of the shapefile, mapping operations (for example mapping database metadata to 
     * shape file metadata) and the geometrytype are given in the context-object.
     * 
     * @param connection Connection to the datasource
     * @param context    Context with configurations 
     * @param input      Input rows to write as shape geometries
     * @return           Output row containing the filename, a geometrytype and the boundingbox 
     *                   for the shapefiels.
     * @throws Exception Sends the exception on
     */
    public Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception {

        // Start time for the statistic recorded in the finally block; the time is recorded whether
        // the call returns a row, returns null or throws.
        long tstart = System.currentTimeMillis();
        try {
            // A null row list only comes from null input, or from input that is neither mapped, a
            // row list nor a row; in that case nothing is written and no file name is resolved.
            RowList rl = transform(context, input);
            if (rl==null) {
                return null;
            }
            String filename = getFilename(connection, context);
            int geometryType = getGeometryType(context, rl);
            // The shapefile is fully written before the index step, so if that step fails, the
            // shapefile stays on disk even though an exception is thrown.
            ShapeFileWriter writer  = append2Shapefile(context, rl, filename, geometryType);
    
            if (context.isGenerateQIX()) {
                CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
                // The executable comes from the local parameter "cbinfo.shptree.exe", and the base
                // filename without extension is passed as its only argument.
                String cmd = p.getLocalStringValue("cbinfo.shptree.exe");
                cmd += " " + filename;
    
                ProcessRunner pr = new ProcessRunner();
                int rc = pr.run(cmd, null);
    
                // A non-zero exit code is turned into an exception that includes the tool's
                // stderr, so the caller gets no output row.
                if (rc != 0) {
                    throw new Exception("Error creating QIX file for '"+filename+"'. Exit code " + rc + ". Error message:" + pr.getStdErrAsString());
                }
            }
            Row r = createOutputRow(filename, geometryType, writer);
            return r;
        } finally {
            // Elapsed wall-clock time in seconds; for example, 1500 ms gives 1.5.
            double wct = (System.currentTimeMillis() - tstart) / 1000.0D;
            GlobalRessources.getInstance().updateStat("stat.shape.execute", wct);
        }
    }

    /**
     * Builds a one-row result named "shapefile" with three columns (filename, geometrytype and
     * boundingbox), using the column type codes given here.
     */
    protected Row createOutputRow(String filename, int geometryType, ShapeFileWriter writer) {
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata(FILENAME, 5));
        rm.add(new ColumnMetadata(GEOMETRYTYPE, 3));
        rm.add(new ColumnMetadata(BOUNDINGBOX,  5));
        Row r = rm.createRow(SHAPEFILE);
        r.column(FILENAME).set(filename);
        r.column(GEOMETRYTYPE).set(geometryType);
        double[] bbox = writer.getBoundingBox();

        // The four bounding box values are joined with "+" in the order the writer returns them;
        // for example, {0.0, 1.0, 10.0, 20.0} becomes "0.0+1.0+10.0+20.0".
        r.column(BOUNDINGBOX).set("" + bbox[0] + "+" + bbox[1] + "+" + bbox[2] + "+" + bbox[3]);
        return r;
    }
    
    /**
     * Creates a new writer for each call; the same writer is returned so createOutputRow can read
     * the bounding box it collected.
     */
    protected ShapeFileWriter append2Shapefile(ShapefileContext context, RowList rl, String filename, int geometryType) throws Exception {
        ShapeFileWriter writer  = new ShapeFileWriter();
        RowMetadata dbfRowMeta  = createDbfRowMetadata(context, rl);
        writer.appendShapeFile(geometryType, filename, dbfRowMeta, rl, 3, context.getGeometryColumn());
        return writer;
    }

    private RowMetadata createDbfRowMetadata(ShapefileContext context, RowList rl) throws Exception {
        RowMetadata dbfRowMeta = null;
        if (context.getRowMapper()!=null) {
            // With a row mapper, the dbf columns come from the mapper's "datasource-metadata"
            // definition rather than from the rows themselves.
            dbfRowMeta = context.getRowMapper().getMapperRowMetadata("datasource-metadata");
        } else {
            ColumnMetadata cm[] = rl.getMetadata().getColumnMetadata();
            dbfRowMeta = new RowMetadata(0);
            for (int i=0;i<cm.length;i++) {
                // geometry columns (type 9) are not written to the dbf file
                if(cm[i].getType().getIndex() != 9) {
                    dbfRowMeta.add(cm[i]);
                }
            }
        }
        return dbfRowMeta;
    }

    protected String getFilename(SHPConnection connection, ShapefileContext context) throws IOException {
        String filename = null;

        // For temporary output, a new unique file is created unless append is requested and the
        // named shapefile already exists.
        if (context.isTemp()) {
            File file=null;
            if (context.getFilename()!=null) {
                filename = connection.getFullPath(context.getFilename());
            }

            //Check if this is really append
            if (context.isAppend() && filename!=null && (new File(filename+".shp")).exists()) {
                filename = connection.getFullPath(context.getFilename());
            } else {
                // createTempFile reserves a unique name in the connection directory, using the
                // original filename as prefix. The JDK rejects prefixes shorter than three
                // characters.
                file = File.createTempFile(context.getOriginalFilename(), "", new File(connection.getDirectory()));
                // Only the unique name is needed; the empty file is removed so the writer can
                // create the shapefile parts itself.
                file.delete();
                filename = file.getAbsolutePath();
                // The generated path is stored in the context, so a later append with the same
                // context finds the existing ".shp" and writes to the same file.
                context.setFilename(filename);   
            }

        } else {
            filename  = connection.getFullPath(context.getFilename());
        }
        return filename;
    }
    
    protected RowList transform(ShapefileContext context, PCollection input) throws Exception {
        RowList rl = null;
        if (input == null) {
            return null;
        } else if (context.getRowMapper()!=null) {
            // Mapping takes precedence; composites, row lists and single rows are all flattened by
            // mapRows.
            rl = mapRows(input, null, context.getRowMapper());
        } else if (input.isRowList()) {
            rl = (RowList)input;
        } else if (input.isRow()) {
            // A single row is wrapped in a one-element list that has the same metadata.
            rl = input.toRow().getMetadata().createRowList();
            rl.add(input.toRow());
        }
        rl = transformFromMultiGeometry(rl, context.getGeometryColumn()); 
        return rl;
    }

    protected int getGeometryType(ShapefileContext context, RowList rl) {
        // A negative type from the context means "not set". It is then inferred from the first
        // row's geometry text; for example, "MULTIPOLYGON (((...)))" lower-cased starts with
        // "multipolygon" and gives 5. With no rows, or no matching prefix, the value stays
        // negative.
        int geometryType = context.getGeometryTypeInt();
        if (geometryType < 0 && rl.size() > 0) {
            Row r = rl.row(0);
            String wkt = r.column(context.getGeometryColumn()).toString();
            wkt = wkt.trim().toLowerCase();
            // shape types: 1 = point, 3 = line, 5 = polygon
            if(wkt.indexOf(POINT)==0) {
                geometryType=1;
            } else if (wkt.indexOf(MULTIPOINT)==0) {
                geometryType=1;
            } else if (wkt.indexOf(LINESTRING)==0) {
                geometryType=3;
            } else if (wkt.indexOf(MULTILINESTRING)==0) {
                geometryType=3;
            } else if (wkt.indexOf(POLYGON)==0) {
                geometryType=5;
            } else if (wkt.indexOf(MULTIPOLYGON)==0) {
                geometryType=5;
            }
        }
        return geometryType;
    }
    
    /**
     * Recursively flattens composites and row lists, skipping null elements, and maps each row
     * with the "to-datasource" mapping. The output list is created from the first mapped row's
     * metadata and then accumulated through prevOutput, so the result is null if no row was
     * mapped.
     */
    protected RowList mapRows(PCollection input, RowList prevOutput, RowMapper rowMapper) throws Exception {
        if (rowMapper!=null && input!=null) {
            if (input.isPComposite()) {
                PComposite pcomp = input.toPComposite();
                for (int i=0;i<pcomp.size();i++) {
                    if (pcomp.get(i)!=null) {
                        prevOutput = mapRows(pcomp.get(i), prevOutput, rowMapper);
                    }
                }
            } else if (input.isRowList()) {
                RowList rl = input.toRowList();
                for (int i=0;i<rl.size();i++) {
                    if (rl.row(i)!=null) {
                        prevOutput = mapRows(rl.row(i), prevOutput, rowMapper);
                    }
                }
            } else if (input.isRow()) {
                Row r = rowMapper.getMappedRow(input.toRow(), null, "to-datasource");
                if (prevOutput==null) {
                    prevOutput = r.getMetadata().createRowList();
                }
                prevOutput.add(r);
            }
        }
        return prevOutput;
    }

    /**
     * Splits geometries so each row holds a single point, line or polygon. The branch taken is
     * decided by the first row only.
     */
    protected RowList transformFromMultiGeometry(RowList rl, String geometryColumn)  {

        if(rl==null || rl.size()==0) {
            return rl;
        }
        Row row = rl.row(0);
        Geometry g = row.column(geometryColumn).toGeometry();
        // When the first row is a LinearRing, only that row is converted to a LineString over the
        // same coordinates. The remaining rows are added unchanged.
        if(g instanceof LinearRing) {
            RowList result = rl.getMetadata().createRowList();
            Row r = result.createRow();
            r.copyValues(row);
            r.column(geometryColumn).set(new LineString(((LinearRing)g).getCoordinateSequence(), new GeometryFactory()));
            for (int i=1;i<rl.size();i++) {
                result.add(rl.row(i));
            }
            return result;

        } else if(g==null || 
           (g.getGeometryType().equalsIgnoreCase(MULTIPOINT)      || 
            g.getGeometryType().equalsIgnoreCase(MULTILINESTRING) || 
            g.getGeometryType().equalsIgnoreCase(MULTIPOLYGON))) { 


            // Every row is examined. Single geometries pass through, rings become LineStrings, and
            // each part of a multi-geometry gets its own copy of the row's attributes. For
            // example, a MultiPolygon with 3 polygons yields 3 rows.
            int geoColIdx = rl.getMetadata().columnIndex(geometryColumn);
            RowList result = rl.getMetadata().createRowList();
            for (int i=0;i<rl.size();i++) {
                Row r = rl.row(i);
                g = r.column(geoColIdx).toGeometry();
                if (g!=null && 
                (   (g.getGeometryType().equalsIgnoreCase(POINT)) || 
                    (g.getGeometryType().equalsIgnoreCase(LINESTRING)) || 
                    (g.getGeometryType().equalsIgnoreCase(POLYGON)))) {
                    result.add(r);
                } else if (g instanceof LinearRing) {
                    Row r2 = r.copy().toRow();
                    result.add(r2);
                    r2.column(geometryColumn).set(new LineString(((LinearRing)g).getCoordinateSequence(), new GeometryFactory()));
                } else if (g instanceof MultiPolygon) {
                    MultiPolygon mp = (MultiPolygon)g;
                    for (int h=0;mp!=null && h<mp.getNumGeometries();h++) {
                        Geometry single = mp.getGeometryN(h);
                        Row r2=r.copy().toRow();
                        r2.column(geoColIdx).set(single);
                        result.add(r2);
                    }
                } else {
                    // A null geometry reaches this branch; the cast yields null, the loop does not
                    // run, and the row is dropped.
                    GeometryCollection gcol = (GeometryCollection)g;
                    for (int h=0;gcol!=null && h<gcol.getNumGeometries();h++) {
                        Geometry single = gcol.getGeometryN(h);
                        if(single instanceof LinearRing) {
                            single = new LineString(((LinearRing)single).getCoordinateSequence(), new GeometryFactory());
                        }
                        Row r2=r.copy().toRow();
                        r2.column(geoColIdx).set(single);
                        result.add(r2);
                    }
                }
            }
            return result;
        } else {
            // When the first row holds a single non-ring geometry, the list is returned as is,
            // without checking later rows.
            return rl;
        }

    }
}
