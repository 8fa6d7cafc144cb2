/*
 * Converts coordinates between two EPSG coordinate systems by writing them to a temporary text
 * file, running an external cs2cs-style program on it with +init=epsg arguments, and parsing the
 * program's standard output back into the same array. transform(double[], int) does this work. The
 * Geometry and RowList overloads flatten their coordinates into an interleaved array, call it, and
 * copy the results back. The static Geometry, WKT and Envelope helpers build a transformer from
 * global parameters. The from and to codes are fields that the first external run rewrites in
 * place to their "epsg:"-prefixed form. Later calls on the same instance reuse that form.
 */
package com.vellatra.cbinfo.transformation;

import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileWriter;

public class EPSGTransformer implements Transformer {

    /**
     * Accepted with or without the "epsg:" prefix; transform(double[], int) adds the prefix to the
     * field if it is absent, so the change persists for the instance.
     */
    private String fromEPSGCode = null;
    /**
     * When null or empty, the environment array passed to ProcessRunner.run stays null; otherwise
     * it holds the single entry PROJ_LIB=<trimmed value>.
     */
    private String projLib = null;
    private String toEPSGCode = null;

    /**
     * Placed verbatim at the start of the command string, followed by the projection arguments and
     * the temporary file path.
     */
    private String transformerExe = null;

    /**
     * Both flags are only forwarded to the ProcessRunner created for each external run.
     */
    private boolean verbose = false;
    private boolean debug = false;


    public EPSGTransformer(String fromEPSGCode, String toEPSGCode, String transformerExe, String projLib) {
        this.fromEPSGCode = fromEPSGCode;
        this.toEPSGCode = toEPSGCode;

        this.transformerExe = transformerExe;
        this.projLib = projLib;
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    public void setDebug(boolean d) {
        this.debug = d;
    }

    @Override
    public void transform(Geometry g) throws Exception {

        // Only x and y are copied and the array is transformed as 2D, so z values stay as they
        // are; results are written into the Coordinate objects returned by getCoordinates, and
        // geometryChanged afterwards lets JTS refresh cached data such as the envelope.
        Coordinate[] c = g.getCoordinates();
        int n = 0;
        double[] cc = new double[3*c.length];
        for(int h=0;c!=null && h<c.length;h++) {
            cc[n++] = c[h].x;
            cc[n++] = c[h].y;
        }
        transform(cc, 2);
        n = 0;
        for(int h=0;c!=null && h<c.length;h++) {
            c[h].x = cc[n++];
            c[h].y = cc[n++];
        }

        g.geometryChanged();
    }


    /***************************************************************************
     *                                                                         *
     * Transform array coord2D or coord3D to transform using external utility. *
     *                                                                         *
     **************************************************************************/
    @Override
    public void transform (double[] coord, int dimensions) throws Exception {
        
        // Used in the finally block to record the duration of each call that reaches the external
        // run.
        long startTime = System.currentTimeMillis();
        
        if (!(dimensions == 2 || dimensions == 3)) {
            throw new IllegalArgumentException("Dimension out og range 2-3");
        }
        
        // do not transform if same coordinate system 
        if (toEPSGCode.equalsIgnoreCase(fromEPSGCode)) {
            return;
        }


        // Create temporary file to be populated with coordinate 
        // that should be transformed.
        File f = null;
        FileWriter writer = null;
        ProcessRunner procRun = null;
        
        try {
            // The file is removed in the finally block; deleteOnExit only covers the case where
            // that delete does not happen.
            f = File.createTempFile("coord", ".$$$");
            f.deleteOnExit();
            writer = new FileWriter(f);

            // One point per line: (i + 1) % dimensions is zero after every dimensions-th value,
            // e.g. {1.0, 2.0, 3.0, 4.0} with 2 dimensions gives "1.0 2.0\r\n3.0 4.0\r\n".
            for(int i=0;coord!=null && i<coord.length; i++) {
                if ((i + 1) % dimensions == 0) {
                    // Break line after last dimension
                    writer.write(coord[i] + "\r\n");
                } else {
                    // Write coordinate and put blank to separate coordinates
                    writer.write(coord[i] + " "); 
                }
            }            
            
            // Closing flushes the data before the external program reads the file, and the null
            // keeps the finally block from closing the writer a second time.
            writer.close();
            writer = null;

            String[] env = null;
            if (projLib != null && !projLib.equals("")) {
                env = new String[1];
                env[0] = "PROJ_LIB=" + projLib.trim();
            }


            // cs2cs.exe +init=epsg:23032 +to +init=epsg:23033 -f "%f" F:\.test\coord.txt
            String cmd = null;
            // The prefix is added only when "epsg:" appears nowhere in the lowercased code, e.g.
            // "23032" becomes "epsg:23032" and "EPSG:23032" is left as is.
            if (fromEPSGCode.toLowerCase().indexOf("epsg:") < 0) {
                fromEPSGCode = "epsg:" + fromEPSGCode;
            }
            if (toEPSGCode.toLowerCase().indexOf("epsg:") < 0) {
                toEPSGCode = "epsg:" + toEPSGCode;
            }
            // Both codes are concatenated into the command line, so only "epsg:" followed by
            // letters, digits or underscores is accepted, and anything else raises
            // IllegalArgumentException.
            checkEPSGCode(fromEPSGCode);
            checkEPSGCode(toEPSGCode);
            
            // -f "%f" makes cs2cs print the output values in %f format; the file path is the last
            // argument, so cs2cs reads its points from it.
            cmd = transformerExe + " +init=" + fromEPSGCode + " +to +init=" + toEPSGCode + " -f \"%f\" " + f.getAbsolutePath();
            
            procRun = new ProcessRunner();
            procRun.setVerbose(verbose);
            procRun.setDebug(debug);
            procRun.checkAndSkipOutputContentType(false);
            
            int rc = procRun.run(cmd, env);
            // Only exit codes above zero are treated as failures, and the message includes the
            // command and the captured standard error.
            if (rc > 0) {
                throw new Exception("Error executing '" + cmd + "'. Exitcode " + rc + ": " + procRun.getStdErrAsString());
            }
            
            String out = procRun.getStdOutAsString();

            // count numbers every whitespace-separated output token; coordNumber is the next slot
            // in coord to fill.
            int last = 0, first = 0, coordNumber = 0, count = 0;

            // Stops when coord is full or the output is used up; if the output has fewer values,
            // the remaining entries keep their input values.
            while((coordNumber < coord.length) && (first < out.length())) {

                count++;

                // Skip blanks
                while(first < out.length() && (Character.isWhitespace(out.charAt(first)))) {
                    first++;
                }

                // Skip non-blanks
                last = first;
                while(last < out.length() && (!Character.isWhitespace(out.charAt(last)))) {
                    last++;
                }

                // For 2D input every third output value is the z value and is skipped
                if ((dimensions == 3) || (count % 3 != 0)) {
                    String s = out.substring(first, last);
                    coord[coordNumber] = Double.parseDouble(s);
                    coordNumber++;
                }

                // Look for next
                first = last + 1;
            }
            
            
            
        } finally {
            // Cleanup runs whether the run succeeds or throws.
            if (f!=null) {
                f.delete();
            }

            if (writer != null) {
                writer.close();
            }
            if (procRun != null) {
                procRun.close();
            }
            
            // The statistic is given in seconds, e.g. 1500 ms is recorded as 1.5.
            GlobalRessources.getInstance().updateStat("stat.coordinate.transformation", (System.currentTimeMillis()-startTime)/1000.0);
        }

    }      
    
    private static void checkEPSGCode(String code) {
        // The (?i) flag makes the prefix case-insensitive, and the whole string must match.
        if (code == null || !code.matches("(?i)epsg:[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("EPSG code '" + code + "' invalid.");
        }
    }

    /**
     * A null z column means 2D.
     */
    public void transform(Row r,String xColName, String yColName) throws Exception {
        transform(r,xColName,yColName,null);
    }
    
    public void transform(Row r,String xColName, String yColName, String zColName) throws Exception {
        
        validate(r.getMetadata(), xColName, yColName, zColName);
        
        double[] d = null;
        // A z column counts only when it is non-null and non-empty, the same rule validate
        // applies.
        boolean is3d = zColName != null && !zColName.equals("");  
        if (is3d) {
            d = new double[3];
        } else {
            d = new double[2];
        }
        
        d[0] = r.column(xColName).toDouble();
        d[1] = r.column(yColName).toDouble();
        if (is3d) {
            d[2] = r.column(zColName).toDouble();
        }  
    }
    

    public void transform(RowList rl,String xColName, String yColName) throws Exception {
        transform(rl,xColName,yColName,null);
    }

    
    public void transform(RowList rl,String xColName, String yColName, String zColName) throws Exception {
        
        // Validation runs first, so the columnIndex lookups below refer to columns that exist.
        validate(rl.getMetadata(), xColName, yColName, zColName);
        
        boolean is3d = zColName != null && !zColName.equals("");  
        int dimensions = 0;
        
        if (is3d) {
            dimensions = 3;
        } else {
            dimensions = 2;
        }
        
        int xIdx = rl.getMetadata().columnIndex(xColName);
        int yIdx = rl.getMetadata().columnIndex(yColName);
        int zIdx = 0;
        if (is3d) {
            zIdx = rl.getMetadata().columnIndex(zColName);
        }
        
        // Values are interleaved per row as x, y[, z], e.g. 2 rows in 3D give {x0, y0, z0, x1, y1,
        // z1}.
        double[] d = new double[rl.size() * dimensions];
        
        // Copy data into array
        int h = 0;
        for(int i=0;i<rl.size();i++) {
            Row r = rl.row(i);
            d[h] = r.column(xIdx).toDouble();
            h++;
            d[h] = r.column(yIdx).toDouble();
            h++;
            if (is3d) {
                d[h] = r.column(zIdx).toDouble();
                h++;    
            }
        }
        
        // Transform coordinates!
        transform(d,dimensions);
        
        // Update row data
        h = 0;
        // Reads the array back in exactly the order used to fill it, so each row gets its own
        // transformed values.
        for(int i=0;i<rl.size();i++) {
            Row r = rl.row(i);
            r.column(xIdx).set(d[h]);
            h++;
            r.column(yIdx).set(d[h]);
            h++;
            if (is3d) {
                r.column(zIdx).set(d[h]);
                h++;    
            }
        }
    }   
    
    /**
     * x and y columns are required; a null or empty z name means no z column, and any other z name
     * must exist.
     */
    private void validate(RowMetadata metadata, String xColName, String yColName, String zColName) {
        
        // Validate xColName
        if (xColName == null || !metadata.columnExist(xColName)) {
            throw new IllegalArgumentException("X columnname '" + xColName + "' invalid.");
        }
        
        // Validate yColName
        if (yColName == null || !metadata.columnExist(yColName)) {
            throw new IllegalArgumentException("Y columnname '" + yColName + "' invalid.");
        }
        
        // Validate zColName
        if (zColName != null && !zColName.equals("") && !metadata.columnExist(zColName)) {
            throw new IllegalArgumentException("Z columnname '" + zColName + "' invalid.");
        }
    }
    
    
    /**
     * Static transform function returning a transformed clone of the geometry
     * @param g
     * @throws Exception
     */
    public static Geometry transform(Geometry g, String fromEpsg, String toEpsg) throws Exception {
        // When either code is null or the codes match ignoring case, the caller's own object is
        // returned; otherwise a clone is transformed, so the input geometry is never changed.
        if (fromEpsg == null || toEpsg == null || fromEpsg.equalsIgnoreCase(toEpsg)) {
            // Return original - no change in coordinates!      
            return g;
        } else {        
            // The program path and the PROJ_LIB directory come from the local parameter values
            // held by the global resources.
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
            String exe = param.getLocalStringValue("cbinfo.transformer.exe");
            String projLib = param.getLocalStringValue("cbinfo.mapserver.projlib");
            Transformer transformer = new EPSGTransformer(fromEpsg, toEpsg, exe, projLib);
            // create clone and transform
            Geometry g2 = (Geometry)g.clone();
            transformer.transform(g2);
            return g2;
        }
    }
    
    /**
     * Parses the WKT with the reader from SpatialUtil, then follows the same rules as the Geometry
     * overload.
     */
    public static Geometry transform(String wkt, String fromEpsg, String toEpsg) throws Exception {
        SpatialUtil su = new SpatialUtil();
        Geometry g = transform(su.getWktReader().read(wkt), fromEpsg, toEpsg);
        return g;
    }    

    /**
     * Transform a envelope (BBOX)
     * 
     * @param bbox
     * @param fromEpsg
     * @param toEpsg
     * @return
     * @throws Exception
     */
    public static Envelope transform(Envelope bbox, String fromEpsg, String toEpsg) throws Exception {

        // Only the minimum and maximum corners are transformed, each through its own WKT point and
        // external run.
        double xMin = bbox.getMinX();
        double xMax = bbox.getMaxX();
        double yMin = bbox.getMinY();
        double yMax = bbox.getMaxY();
        
        // Builds WKT from the doubles' string form, e.g. "POINT(1000.0 2000.0)".
        String p1 = "POINT(" + xMin + " " + yMin + ")";
        String p2 = "POINT(" + xMax + " " + yMax + ")";

        Point g1 = (Point) transform(p1, fromEpsg, toEpsg);
        Point g2 = (Point) transform(p2, fromEpsg, toEpsg);
        
        // Create envelope
        bbox = new Envelope(g1.getX(),g2.getX(), g1.getY(),g2.getY());
        
        return bbox;
    }    
    
        
    /**
     * @param args
     * @throws Exception
     */
    public static void main (String[] args) throws Exception {
        
        // Demo: transforms four points in place as 2D pairs and prints each pair.
        EPSGTransformer t = new EPSGTransformer("23032", "23033", "F:\\app\\proj\\bin\\cs2cs.exe", "F:\\app\\proj\\nad");
        t.setVerbose(true);
        double[] d = new double[] {1000000,40000, 1100000,410000, 1100000,410000, 410000,410000};

        t.transform(d, 2);
        
        for(int i=0;i<d.length;i+=2) {
            System.out.println(d[i] + " " + d[i+1]);
        }
    }
}
