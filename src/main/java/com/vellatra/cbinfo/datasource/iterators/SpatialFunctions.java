package com.vellatra.cbinfo.datasource.iterators;

import com.vividsolutions.jts.geom.Geometry;

import java.lang.reflect.Method;

/**
 * <p>Title: SpatialFunctions</p>
 * <p>Description: Helper-methods to find out if two geometries are related in accordance with filter-criteria
 * </p>
 */
public class SpatialFunctions
{

	/**
	 * A null target is never related, even when inverse is true. When jtsFilterMethod is null, the
	 * intersection matrix is used as a relate pattern.
	 */
	public static boolean isRelated(Geometry selectorGeo, Geometry targetGeo,
			Method jtsFilterMethod, String intersectionMatrix,
			boolean inverse) throws java.lang.Exception
	{
		if(targetGeo == null) {
			return false;
		}

			Object ret;
			if (jtsFilterMethod != null) {
				// The Geometry array is taken as the argument list, so the target is passed as the
				// single argument.
				ret = jtsFilterMethod.invoke(selectorGeo, new Geometry[]{targetGeo});
			} else {
				//boolean Geo.relate(to, intersectionMatrix)
				ret = new Boolean(selectorGeo.relate(targetGeo, intersectionMatrix));
			}
			if (ret instanceof Boolean) {
				// inverse flips the outcome: true ^ true gives false, and false ^ true gives true.
				// A non-Boolean return gives false whatever inverse is.
				return (Boolean) ret ^ inverse; //EXOR
			} else {
				return false;
			}

	}

	/**
	 * "relate" yields null, which tells isRelated to use the intersection matrix instead. Any
	 * other name must be a public Geometry method that takes one Geometry, otherwise an Exception
	 * naming it is thrown.
	 */
	public static Method getFilterMethod(
			String JTSGeometryFilterFunction) throws java.lang.Exception
	{
		//Look-up the predefined JTS-method used as filter-predicate
		//Ex: Geometry.contains(Geometry other)
		Method filterMethod = null;
		if (!JTSGeometryFilterFunction.equals("relate")) {
			try {
				Class[] signatureGeometry = new Class[]
						{Geometry.class
				};
				filterMethod = Geometry.class.getMethod(
						JTSGeometryFilterFunction, signatureGeometry);
			} catch (NoSuchMethodException e) {
				throw new Exception("Spatial operation Geometry." +
						JTSGeometryFilterFunction + "(Geometry) does NOT exist !");
			}
		}
		return filterMethod;
	}
}
