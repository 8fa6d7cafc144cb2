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
 * This class implements spatial filtering of RowSets given an input Geometry
 * and a spatial Geometry to compare with, IE. intersect CONTAINS, TOUCH and
 * so on. Also a predicate expression can be combined with the spatial filter.
 */
public class SpatialSearch {

	private static final JdafLogger logger = new JdafLogger(SpatialSearch.class);
	public static double NO_OVERLAP = -999.999;
	
	/**
	 * Execute a filter search of a Geometry (From the iterator) against an input geometry , IE basicly in class 
	 * com.vividsolutions.jts.geom.Geometry like "Intersects CONTAINS TOUCHES etc etc." 
	 * and return the result as a RowList.
	 * This method expects a column with name 'shape_wkt' to contain the geometry in wkt format.
	 * 
	 * @param iterator geometry (com.vividsolutions.jts.geom.Geometry) source to filter against the input geometry
	 * @param JTSGeometryFilterFunction name of a function in com.vividsolutions.jts.geom.Geometry used as filter.
	 * If the function returns true for a geometry in the iterator it is included in the result.
	 * @param inputGeom the geometry (com.vividsolutions.jts.geom.Geometry) object to apply a filter against.
	 * @param inverse false/true: Only select geometries in the iterator matching true/false.
	 * @param rowListName the name to set to the returned rowlist
	 * @param expectedIntersectionMatrix normally null or an Intersection Matrix String like "T*S**F**" or '0*F******' 
	 * @param maxResults the maximum number of result Geometries to return. Use very high value to get all
	 * @param attrFilter only return rows passing this filter
	 * @return the rows in the iterator passing the geometry filter. Return null if the function does not return a Boolean.
	 */
	public static RowList filterSearch (GisEnvelopeIterator iterator, String JTSGeometryFilterFunction, Geometry inputGeom, boolean inverse, 
			String rowListName, String expectedIntersectionMatrix, long maxResults, String attrFilter, boolean catchGeometryErrors) throws Exception {
		return filterSearch ( iterator,  JTSGeometryFilterFunction,  inputGeom,  inverse, rowListName,  expectedIntersectionMatrix,  maxResults,  attrFilter,  catchGeometryErrors, NO_OVERLAP);
	}
		
		
	/**
	 * Execute a filter search of a Geometry (From the iterator) against an input geometry , IE basicly in class 
	 * com.vividsolutions.jts.geom.Geometry like "Intersects CONTAINS TOUCHES etc etc." 
	 * and return the result as a RowList.
	 * This method expects a column with name 'shape_wkt' to contain the geometry in wkt format.
	 * 
	 * @param iterator geometry (com.vividsolutions.jts.geom.Geometry) source to filter against the input geometry
	 * @param JTSGeometryFilterFunction name of a function in com.vividsolutions.jts.geom.Geometry used as filter.
	 * If the function returns true for a geometry in the iterator it is included in the result.
	 * @param inputGeom the geometry (com.vividsolutions.jts.geom.Geometry) object to apply a filter against.
	 * @param inverse false/true: Only select geometries in the iterator matching true/false.
	 * @param rowListName the name to set to the returned rowlist
	 * @param expectedIntersectionMatrix normally null or an Intersection Matrix String like "T*S**F**" or '0*F******' 
	 * @param maxResults the maximum number of result Geometries to return. Use very high value to get all
	 * @param attrFilter only return rows passing this filter
	 * @param overlap only return rows where the overlapping area exceeds this amount. A column "overlap_area" will be added to the returned rowlist with overlapping area
	 * @return the rows in the iterator passing the geometry filter. Return null if the function does not return a Boolean.
	 */
	public static RowList filterSearch (GisEnvelopeIterator iterator, String JTSGeometryFilterFunction, Geometry inputGeom, boolean inverse, 
			String rowListName, String expectedIntersectionMatrix, long maxResults, String attrFilter, boolean catchGeometryErrors, double overlap) throws Exception {
		
		PrecisionModel pm = new PrecisionModel();
		GeometryFactory gFact = new GeometryFactory(pm, 0); // SRID 0 = unknown
		WKTReader wktRdr = new WKTReader(gFact);
		try {
			RowMetadata rm = iterator.getRowMetadata();
			// NO_OVERLAP is a sentinel compared by exact equality; any other value, even a
			// negative one, turns on the area test and the extra column.
			if (overlap != NO_OVERLAP) {
				// The column is added to the metadata the iterator returned, so every row later
				// set through "overlap_area" relies on this having happened before the loop.
				rm.add(new ColumnMetadata("overlap_area",2)); 
			}
			RowList rl = new RowList(rm);
			if (rowListName != null)
				rl.setName(rowListName);

			Method filterMethod = null;
			// "relate" is special-cased to use expectedIntersectionMatrix; any other name is
			// looked up by reflection as a public Geometry method taking one Geometry, e.g.
			// "intersects".
			if (!JTSGeometryFilterFunction.equals("relate")) {
				try {
					Class[] signatureGeometry = {Geometry.class};
					filterMethod = Geometry.class.getMethod(JTSGeometryFilterFunction, signatureGeometry);
				} catch (NoSuchMethodException e) {
					throw new Exception("Spatial operation Geometry."+JTSGeometryFilterFunction+"(Geometry) does NOT exist !");
				}

			}
			println("Apply JTS Filter function");
			long nFound = 0;
			Predicate attrPredicate = null;
			if (attrFilter != null) {
				try {
					attrPredicate = new Predicate(attrFilter);
				} catch (ExprException e) {
					throw new Exception("The expression "+e.getExpression()+" is not a valid expression. It returned error "+e.getErrorType());
				}
			}
			int count = 0;
			// maxResults limits accepted rows (nFound), not rows read; count numbers every row
			// read and is handed to RowAdapter as the row index.
			while( iterator.hasNext() && nFound < maxResults) {
				count ++;
				Row row = iterator.next();

				Geometry geomCandidate = null;
				try {
					String wkt = row.column("shape_wkt").toString();
					Object ret = null;
					geomCandidate = wktRdr.read(wkt);
					if (geomCandidate != null) {
						if (filterMethod != null) {
							// The call is inputGeom.method(candidate), so for asymmetric
							// operations "contains" keeps candidates that lie inside inputGeom,
							// not the reverse.
							ret = filterMethod.invoke(inputGeom, new Object[]{geomCandidate});
						} else {
							ret = new Boolean(inputGeom.relate(geomCandidate, expectedIntersectionMatrix));
						}

						if (ret instanceof Boolean) {
							// XOR with inverse: inverse=false keeps candidates where the method
							// returned true, inverse=true keeps those where it returned false.
							if ( (Boolean) ret ^ inverse ) {
								try {
									if (attrFilter != null) {
										if (attrPredicate.evaluate(new RowAdapter(row,count))) {
											if (overlap != NO_OVERLAP) {
												double intersect = inputGeom.intersection(geomCandidate).getArea();
												// Strictly greater: with overlap 0 a candidate that
												// only touches inputGeom (area 0.0) is dropped, one
												// sharing 0.5 square units is kept.
												if (intersect > overlap) {
													row.column("overlap_area").set(intersect);
													rl.add(row);
													nFound ++;
												} 
											} else {
												rl.add(row);
												nFound ++;
											}
										}
									} else {
										if (overlap != NO_OVERLAP) {
											double intersect = inputGeom.intersection(geomCandidate).getArea();
											if (intersect > overlap) {
												row.column("overlap_area").set(intersect);
												rl.add(row);
												nFound ++;
											} 
										} else {
											rl.add(row);
											nFound ++;
										}
									}
								} catch (ExprException e) {
									throw new Exception("The expression "+e.getExpression()+" failed to evaluate. It returned error "+e.getErrorType());
								}
							}
						} else {
							// A non-Boolean result abandons the whole search and discards rows
							// already collected.
							println("Geometry."+JTSGeometryFilterFunction+"(Geometry) returned "+ret.getClass().getName()+" (Expects Boolean)");
							return null;
						}
						
						
					} else {
						println("geomCandidate: "+row.toString()+" is null !");
					}
				} catch (TopologyException e) {
					handleGeometryError(inputGeom, catchGeometryErrors, geomCandidate, row, e);
				} catch (InvocationTargetException e) {
					// The filter method's own TopologyException arrives wrapped by the reflective call.
					if (!(e.getCause() instanceof TopologyException)) throw e;
					handleGeometryError(inputGeom, catchGeometryErrors, geomCandidate, row, (TopologyException) e.getCause());
				}
			}

			return rl;
		} finally {
			// Runs on every exit, including the null return and thrown exceptions, so callers must
			// not reuse the iterator.
			iterator.close();
		}
	}

	private static void println(String s) {
		if (JDAFParam.getBooleanValue("jdaf.verbose")) logger.verbose(s);
		ServerLog.logInfo(null, null, s, s);
	}

	private static void handleGeometryError(Geometry inputGeom, boolean catchGeometryErrors, Geometry geomCandidate, Row row, TopologyException e)	throws Exception {
		String msg = "Topology error: " + e.getMessage();
		if (inputGeom != null) {
			// Validity details are appended only for geometries that fail validation, keeping the
			// message short when both are valid.
			IsValidOp isValidOp = new IsValidOp(inputGeom);
			if (!isValidOp.isValid()) {
			msg += ". Input geometry error = "
					+ isValidOp.getValidationError() + ". Input geometry = " + inputGeom;
			}
		}
		if (geomCandidate != null) {
			IsValidOp isValidOp = new IsValidOp(geomCandidate);
			if (!isValidOp.isValid()) {
			msg += ". Candidate geometry error = "
					+ isValidOp.getValidationError() + ". Candidate row = " + row.toString() + ". Candidate geometry = " + geomCandidate;
			}
		}
		println(msg);
		// With catchGeometryErrors true the search stops here; otherwise the row is only logged
		// and skipped.
		if (catchGeometryErrors) throw new Exception(msg,e);
	}
}
