package com.vellatra.cbinfo.util;

import com.vividsolutions.jts.geom.Geometry;

import java.lang.reflect.Method;

/**
 * Filter then operate a JTS geometry
 * If filterMethod is defined: use filtering first, then if geometry matches apply operation.
 * operationName is optional (if not defined, geometry is filter only).
 * If operationName is defined and filterName is not, no filtering is done and only the operation is applied.
 * <br>
 *
 */
public class JtsFilterOperation
{
	// --------------------------------
	// Shared variables from constructor
	// --------------------------------
	Method filterMethod = null;
	Method operationMethod = null;
	Geometry[] args = null;
	boolean applyNot;
	// --------------------------
	// Public methods
	// --------------------------

	public JtsFilterOperation(String filterName, boolean applyNot, String operationName, Geometry g) throws Exception
	{
		// The same geometry is the sole argument to both methods. Each is looked up on Geometry by
		// name with one Geometry parameter, e.g. "intersects"; an unknown name throws
		// NoSuchMethodException.
		args = new Geometry[] {g};
		Class[] signature = new Class[] {Geometry.class};
		if (filterName != null)
		{
			try
			{
				filterMethod = Geometry.class.getMethod(filterName, signature);
				this.applyNot = applyNot;
			}
			catch (NoSuchMethodException e)
			{
				throw e;
			}
		}
		if (operationName != null)
		{
			try
			{
				operationMethod = Geometry.class.getMethod(operationName, signature);
			}
			catch (NoSuchMethodException e)
			{
				throw e;
			}
		}
	}

	public Geometry apply(Geometry g) throws Exception
	{
		if (filterMethod != null)
		{
			boolean match = (Boolean)filterMethod.invoke(g, args);
			// applyNot false keeps matching geometries; true keeps only those that do not match.
			if (match == applyNot)
				return null;
		}
		if (operationMethod != null)
			g = (Geometry)operationMethod.invoke(g, args);

		// Null and empty results both become null, so callers need test only one case.
		return (g == null || g.isEmpty()) ? null : g;
	}
}
