package com.vellatra.jdaf.expression.functions.geometry;

/**
 * CIP(geometry1, geometry2): short name of CommonInteriorPoint.
 */
public class CIP extends CommonInteriorPoint{

	public String getName(){
		return "cip";
	}
}
