package com.vellatra.cbinfo.transformation;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * 
 * Negate X coordinates.
 * 
 */
public class NegateXTransformer implements Transformer {
    /**
     * 
     * @param verbose Ignored.
     */
    public void setVerbose(boolean verbose) {
    }
    
    /**
     *
     * @param g JTS Geometry. Will replace coordinates in original geometry
     */
	public void transform(Geometry g) throws Exception {
		// Negation is its own inverse, so applying this transformer twice restores the input.
		Coordinate[] c = g.getCoordinates();
		for (int h = 0; c != null && h < c.length; h++) {
			c[h].x = -c[h].x;
		}
		g.geometryChanged();
	}
	
    /**
     * Transform using a Java implementation.
     * @param coord double array coordinates. In X, Y. Repeat for each point.
     * @param dimensions number of coordinates pr. point (must be 2)
     */
    public void transform(double[] coord, int dimensions) throws Exception {
    	if (dimensions != 2) {
    		throw new IllegalArgumentException("Only dimension 2 is allowed");
    	}

    	// Only even indices are touched, so an odd-length array is accepted and its last value is
    	// treated as an X.
    	for (int i=0; i < coord.length; i=i+2) {
    		coord[i] = -coord[i];
    	}
    }
}
