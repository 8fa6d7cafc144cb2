package com.vellatra.gistools.geom;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

/**
 * Shared JTS geometry factories.
 */
public class GeometryFactories
{
	/**
	 * Fixed precision model that keeps at most 8 decimals.
	 */
	public static final GeometryFactory fixedMax8 = new GeometryFactory(new PrecisionModel(1e8));

	private GeometryFactories()
	{
	}
}
