/*
 * Runs named geometry operations by reflection, calling a public method of the first argument with
 * the given parameter types. A failed lookup or call is rethrown as an Exception that names the
 * operation and keeps the original stack trace. The convenience overloads build the argument
 * arrays for the one-geometry and geometry-plus-distance signatures, and the boolean variants cast
 * the result to Boolean.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.lang.reflect.Method;

/**
 * invoke geometry operations via reflection
 */
public class GeometryFunctionInvoker {
	public GeometryFunctionInvoker() {
	}
	public Method getMethod(Object object, String method, Class[] formalParms) throws Exception {
		// Needs an exact match of parameter types on the runtime class. A null object throws here,
		// and the catch in invoke wraps it.
		return object.getClass().getMethod(method, formalParms);
	}
	public Object invoke(Object object, String method, Class[] formalParms, Object[] actualParms) throws Exception {
		try {
			return getMethod(object, method, formalParms).invoke(object, actualParms);
		} catch (Exception e) {
			String err = e.getLocalizedMessage();
			if (object != null && object instanceof Geometry) {
				Geometry g = (Geometry)object;
				// For an invalid geometry the underlying message is replaced, because invalid
				// input is the likely cause of the failure.
				if (! g.isValid()) {
					err = "Geometry is not valid";
				}
			}
			Exception e2 = new Exception("Error invoking spatial operation '" + method + "'. " + err, e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	public Object invoke(String method, Geometry arg1, Geometry arg2) throws Exception {
		Class[]formalParms = new Class[]{Geometry.class};
		Object[] actualParms = new Object[]{arg2};
		Object res = invoke(arg1, method, formalParms, actualParms);
		return res;
	}
	public Object invoke(String method, Geometry arg1, Geometry arg2, double value) throws Exception {
		Double d = new Double(value);
		// The formal type is the primitive double, so the boxed Double is unboxed by
		// Method.invoke.
		Class[]formalParms = new Class[]{Geometry.class, double.class};
		Object[] actualParms = new Object[]{arg2, d};
		Object res = invoke(arg1, method, formalParms, actualParms);
		return res;
	}
	public boolean invokeGetBoolean(String method, Geometry arg1, Geometry arg2) throws Exception {
		if (method.equalsIgnoreCase("commoninteriorpoint")) {
			// Uses the DE-9IM pattern whose first cell T requires the two interiors to intersect.
			return arg1.relate(arg2, "T********");
		} else {
			// A method that does not return Boolean causes a ClassCastException here, and it is
			// not wrapped.
			return ((Boolean)invoke(method, arg1, arg2)).booleanValue();
		}
	}
	public boolean invokeGetBoolean(String method, Geometry arg1, Geometry arg2, double value) throws Exception {
		return ((Boolean)invoke(method, arg1, arg2, value)).booleanValue();
	}
}
