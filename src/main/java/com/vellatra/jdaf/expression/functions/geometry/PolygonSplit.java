/*
 * Expression function "polygonsplit": converts two arguments to geometries, checks that the first
 * is a polygon or multipolygon, hands both to PolygonSplitter and packs the polygons it returns
 * into one MultiPolygon. A main method runs the function on sample WKT strings and prints the
 * result.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.global.PolygonSplitter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;

// Split polygon or multipolygon 1 by geometry 2. The result will be a MultiPolygon.

public class PolygonSplit extends AbstractFunction {
    public String getName(){
        return "polygonsplit";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                Geometry g1 = GeometryUtil.toGeometry(parm[0]);
                Geometry g2 = GeometryUtil.toGeometry(parm[1]);
                
                if(parm.length != 2)
                    throw new Exception("2 arguments expected");
                // The type name is compared ignoring case, so only Polygon and MultiPolygon pass;
                // the second geometry's type is not checked here.
                if(!(g1.getGeometryType().equalsIgnoreCase("polygon") ||
                    g1.getGeometryType().equalsIgnoreCase("multipolygon")))
                    throw new Exception("First argument must be a polygon or multipolygon)");
                
                PrecisionModel pm = new PrecisionModel();
                // Default floating precision and SRID 0; the same factory is given to the splitter
                // and used to build the result.
                GeometryFactory gFact = new GeometryFactory(pm, 0);
                PolygonSplitter ps = new PolygonSplitter(gFact);
                List<Polygon> pList = ps.split(g1, g2);
                // A null or empty split result returns null rather than an empty MultiPolygon.
                if(pList == null || pList.size() < 1)
                    return null;
                MultiPolygon multiPoly = null;
                // The MultiPolygon constructor needs a Polygon array while toArray() yields
                // Object[], so each element is cast into a new array in list order.
                Object o[] = pList.toArray();
                if(o != null && o.length > 0) {
                    Polygon pArray[] = new Polygon[o.length];
                    int i = 0;
                    for(Object p: o)
                        pArray[i++] = (Polygon)p;
                    multiPoly = new MultiPolygon(pArray, gFact);
                }
                return multiPoly;
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'PolygonSplit'. " + e);
            }
        }
        
        /**
         * Splits the unit square by a line crossing it diagonally from (-1,-1) to (2,2), passing
         * null as info.
         */
        public static void main(String[] args) throws Exception {
            PolygonSplit ps = new PolygonSplit();
            String arg[] = {"POLYGON((0 0, 0 1, 1 1, 1 0, 0 0))", "LINESTRING (-1 -1, 2 2)"};
            System.out.println(ps.evaluateGeometry(arg, null));
        }
}
