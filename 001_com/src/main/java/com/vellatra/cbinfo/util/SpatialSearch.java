package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.valid.IsValidOp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *Class for spatial searching. Use static method filterSearch()
 */
public class SpatialSearch {
    private static final JdafLogger logger = new JdafLogger(SpatialSearch.class);
    /**
     * Sentinel compared with == and !=. Any other value, including negatives, switches on overlap
     * filtering.
     */
    public static double NO_OVERLAP = -999.999d;
    
    /**
     * Overload without overlap filtering and without the "overlap_area" column.
     */
    public static RowList filterSearch(GisEnvelopeIterator iterator, 
            String JTSGeometryFilterFunction, 
            Geometry inputGeom, 
            boolean inverse,
            String rowListName,
            String expectedIntersectionMatrix,
            long maxResults,
            String attrFilter,
            boolean catchGeometryErrors) throws Exception{

        return filterSearch(iterator,
                JTSGeometryFilterFunction, 
                inputGeom, 
                inverse,
                rowListName,
                expectedIntersectionMatrix,
                maxResults,
                attrFilter,
                catchGeometryErrors,
                NO_OVERLAP);
    }
    
    /**
     *Checks each row of the input iterator with the input geometry for the given spatial relation.
     *@param iterator The iterator holding all rows to be checked for the spatial search. 
     *          The iterator is closed by this method.
     *@param JTSGeometryFilterFunction The filter to use for searching the input iterator
     *          Can be one of the public methods of the com.vividsolutions.jts.geom.Geometry JTS class
     *          taking one Geometry argument and returning a boolean. Example: "contains".
     *          If the special name "relate" is given, the DE-9IM matrix in expectedIntersectionMatrix is used.
     *@param inputGeom The geometry to use as input for the spatial filter search.
     *          The filter method is called on this geometry with each candidate geometry as argument.
     *@param inverse If negation of the filter test is requested, should high. 
     *          This is for returning all features which
     *          do NOT have this spatial relation with the input geometry.
     *@param rowListName A name you want to add to the returned RowList
     *@param expectedIntersectionMatrix If the special use DE-9IM Intersection Matrix is requested, then
     *          this parameter must point to the intersection matrix of the geometries to check.
     *          See details in JavaDoc of com.vividsolutions.jts.geom.Geometry.relate(). 
     *@param maxResults Limit on how many hits to return
     *@param attrFilter An optional filter on additional search criteria on table attribute.
     *          An example is: "vejnr NOT LIKE 'A%'"
     *@param catchGeometryErrors If true, a topology error stops the search with an Exception.
     *          Otherwise the error is logged and the row skipped.
     *@param overlap If not NO_OVERLAP, only rows whose intersection area with the input geometry
     *          is larger than this value are returned, and the area is added as the column "overlap_area".
     *@return RowList containing the Row hits. null is returned if the filter method does not return a Boolean.
     */
    public static RowList filterSearch(GisEnvelopeIterator iterator, 
                                        String JTSGeometryFilterFunction, 
                                        Geometry inputGeom, 
                                        boolean inverse,
                                        String rowListName,
                                        String expectedIntersectionMatrix,
                                        long maxResults,
                                        String attrFilter,
                                        boolean catchGeometryErrors,
                                        double overlap) throws Exception{
        //For generating temporary Geometry objects
        PrecisionModel pm = new PrecisionModel();
        //SRID of the created geometries
        int rowSRID = 0; 
        // Candidates are built with floating precision and SRID 0, whatever the input geometry
        // uses.
        GeometryFactory gFact = new GeometryFactory(pm, rowSRID);
        WKTReader wktRdr = new WKTReader(gFact);
        
        try {
            long nFound=0;//Number of hits found so far
            Geometry geomCandidate;
            String wkt;
            Method filterMethod = null;
            Boolean hitBool;
            
            //Return the search result RowList holding all the Row objects found for this query
            RowMetadata rm = iterator.getRowMetadata();
            
            
            // This changes the iterator's own metadata in place. It must happen before the RowList
            // is created so the list carries the column.
            if (overlap != NO_OVERLAP) {
                rm.add(new ColumnMetadata("overlap_area", 2));
            }                        
            RowList rl = new RowList(rm);
            
            if (rowListName!=null) {
                rl.setName(rowListName);
            }
            
            //Search this way only needed when using reflection
            if ((JTSGeometryFilterFunction.equals("relate")==false)) {
                //Just check that the input method will be found with .getMethod().
                //It will then be run very effective later on foreach row
                try {
                    Class[] signatureGeometry={Geometry.class};
                    filterMethod = Geometry.class.getMethod(JTSGeometryFilterFunction, signatureGeometry);
                }
                catch(NoSuchMethodException e) {
                    throw new Exception("Spatial operation Geometry."+JTSGeometryFilterFunction+
                            "(Geometry) does NOT exist !");
                }
            }            
        
            println("Apply JTS Filter function");
            
            Predicate attrPredicate=null;
            // Parsed once before the loop, so a bad expression fails before any row is read.
            if (attrFilter!=null) {
                try {
                    attrPredicate = new Predicate(attrFilter);
                }
                catch (ExprException e) {
                    throw new Exception("The expression "+e.getExpression()+ 
                            " is not a valid expression. It returned error "+e.getErrorType());
                }
            }
            
            int count = 0;
            // Stops as soon as maxResults hits are found. A maxResults of 0 or less reads no row
            // and returns an empty list. count includes skipped rows and is passed to RowAdapter
            // as a 1-based row number.
            while (iterator.hasNext() && nFound<maxResults) {
                count=count+1;
                Row row = iterator.next();
                // Reset so the error handler never reports the previous row's geometry.
                geomCandidate = null;
                try {
                    // Every row must have a "shape_wkt" column.
                    wkt = row.column("shape_wkt").toString();
                    geomCandidate = wktRdr.read(wkt);//Create JTS geometry obj.
                    if (geomCandidate != null) {
                        if (filterMethod!=null) {
                            //Evaluate the specified JTS Filter method of the Geom input class
                            Object ret = filterMethod.invoke(inputGeom, new Geometry[]{geomCandidate});
                            if (ret instanceof Boolean) {
                                hitBool = (Boolean)ret;
                            }
                            else {
                                println("Geometry."+JTSGeometryFilterFunction+
                                   "(Geometry) returned "+ret.getClass().getName()+ " (Expects Boolean)");
                                // The iterator is still closed by the finally block. A primitive
                                // boolean return is boxed by invoke and does not end up here.
                                return null;
                            }
                        } //if (filterMethod!==null) 
                        else {
                            // Used only when the function name is "relate". The matrix is a DE-9IM
                            // pattern string.
                            hitBool = Boolean.valueOf(inputGeom.relate(geomCandidate, 
                                    expectedIntersectionMatrix));
                        }
                        
                        // XOR keeps a row when hit is true and inverse is false, or when hit is
                        // false and inverse is true.
                        if (hitBool.booleanValue()^inverse) {
                            try {
                                // The attribute test runs only after the spatial test passes. The
                                // null check short-circuits, so a null attrPredicate is never
                                // evaluated.
                                if ((attrFilter==null) || attrPredicate.evaluate(new RowAdapter(row, count))) {
                                    if (overlap!=NO_OVERLAP) {
                                        // Strictly greater: an overlap of 0 keeps only rows with
                                        // positive intersection area.
                                        double intersect = inputGeom.intersection(geomCandidate).getArea();
                                        if (intersect > overlap) {
                                            row.column("overlap_area").set(intersect);
                                            //Use the old existing row and just set the overlap. Saves a new alloc.
                                            rl.add(row);
                                            nFound++;
                                        }
                                    }
                                    else {
                                        rl.add(row);
                                        nFound++;
                                    }
                                }
                            } catch (ExprException e){
                                throw new Exception("The expression "+e.getExpression()+
                                        " failed to evaluate. It returned error "+e.getErrorType());
                            }
                        } //if (hitBool.booleanValue()^inverse) 
                    } //geomCandidate==null
                    else {
                        println("geomCandidate: " + row.toString() + " is null !");
                    }

                }//try catch TopologyError
                catch (TopologyException e) {
                    // Catches TopologyException thrown directly by relate or intersection. A
                    // TopologyException raised inside the reflective call is unwrapped below.
                    handleGeometryError(inputGeom, catchGeometryErrors,
                        geomCandidate, row, e);
                }
                catch (InvocationTargetException e) {
                    if (e.getCause() instanceof TopologyException) {
                        handleGeometryError(inputGeom, catchGeometryErrors,
                            geomCandidate, row, (TopologyException)e.getCause());
                    }
                    else {
                        throw e;
                    }
                }
            }
            return rl;
        }
        finally{
            //"Close and set to null" done internally in iterator.close():
            iterator.close();
        }
    }

    /**
     * Always writes to ServerLog. The logger only writes when "jdaf.verbose" is set.
     */
    private static void println(String s) {
        if (JDAFParam.getBooleanValue("jdaf.verbose")) {
            logger.info(s);
        }
        ServerLog.logInfo(null, null, s, s);
    }

    /**
     * Validation details are added only for geometries that are non-null and invalid. When
     * catchGeometryErrors is false, the row is just skipped.
     */
    private static void handleGeometryError(Geometry inputGeom, boolean catchGeometryErrors, Geometry geomCandidate, Row row, TopologyException e) throws Exception {
        String msg = "Topology error: "+e.getMessage();
        if (inputGeom!=null) {
            IsValidOp isValidOp = new IsValidOp(inputGeom);
            if (!isValidOp.isValid()) {
                msg += ". Input geometry error = "+isValidOp.getValidationError()+". Input geometry = "+inputGeom;
            }
        }
        if (geomCandidate!=null) {
            IsValidOp isValidOp = new IsValidOp(geomCandidate);
            if (!isValidOp.isValid()) {
                msg += ". Candidate geometry error = "+isValidOp.getValidationError()+". Candidate row = "+row.toString()+
                        ". Candidate geometry = "+geomCandidate;
            }
        }
        println(msg);
        if (catchGeometryErrors) {
            throw new Exception(msg, e);
        }
    }
}
