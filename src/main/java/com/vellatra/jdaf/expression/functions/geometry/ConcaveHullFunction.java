package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

import org.geodelivery.jap.concavehull.ConcaveHull;

/**
 * ConcaveHull(geometry [, alpha]): a concave polygon around the points of the geometry, made with
 * the same algorithm and default alpha (0.5) as the "concave" group function. With fewer than
 * three points, the points are returned as a multipoint.
 */
public class ConcaveHullFunction extends AbstractFunction {

	public String getName(){
		return "concavehull";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length < 1 || parm.length > 2)throw new Exception("Geometry [, alpha] parameters expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			double alpha = parm.length > 1 ? (Double)parm[1] : 0.5;
			Geometry multiPoint = g.getFactory().createMultiPoint(g.getCoordinates());
			if(multiPoint.getNumGeometries() < 3)return multiPoint;
			ConcaveHull ch = new ConcaveHull(ConcaveHull.ThresholdHeuristic.MED, alpha);
			return ch.transform(multiPoint);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'ConcaveHull'. " + e);
		}
	}
	
	
}
