package com.vellatra.cbinfo.transformation;

import com.vividsolutions.jts.geom.Geometry;

/**
 * 
 * Interface to coordinate transformation service.
 * 
 */
public interface Transformer {
    /**
     * 
     * @param verbose If true do extra printing.
     */
    void setVerbose(boolean verbose);
    
    /**
     * Transform all coordinates in a JTS Geoemtry.
     * @param g JTS Geometry. Will replace coordinates in original geometry
     */
	public void transform(Geometry g) throws Exception;
	
    /**
     * Transform coordinates in place.
     * @param coord double array coordinates. In X, Y. Repeat for each point.
     * @param dimensions number of coordinates pr. point (2 or 3)
     */
    void transform(double[] coord, int dimensions) throws Exception;
}
