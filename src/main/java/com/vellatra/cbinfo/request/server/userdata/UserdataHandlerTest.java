/*
 * Checks UserdataHandler.combineGeometryTypes against every ordered pair of seven type names: the
 * six simple and multi types plus GEOMETRY, 49 pairs in all. The expected table encodes the
 * merging rule. A type merged with itself stays unchanged. A single type and its multi form merge
 * to the multi form, in either order. Any pair from different families, or any pair involving
 * GEOMETRY, gives GEOMETRY. Each mirrored pair expects the same result, so the cases also pin the
 * function as order-independent.
 */
package com.vellatra.cbinfo.request.server.userdata;

import org.junit.Assert;
import org.junit.Test;

public class UserdataHandlerTest {

	/**
	 * The Java asserts on the inputs run only when assertions are enabled with -ea, while
	 * Assert.assertEquals always reports a mismatch.
	 */
	private void dotestcombineGeometryTypes(String a, String b, String expected) {
		assert a != null;
		assert b != null;
		assert expected != null;

		Assert.assertEquals(expected, UserdataHandler.combineGeometryTypes(a, b));
	}

	@Test
	public void testcombineGeometryTypes() {

		// Cases are grouped by the second argument; this block merges each type with POINT.
		dotestcombineGeometryTypes("POINT", "POINT", "POINT");
		// Point family: one POINT and one MULTIPOINT give MULTIPOINT.
		dotestcombineGeometryTypes("MULTIPOINT", "POINT", "MULTIPOINT");
		// Points mixed with lines or polygons fall back to GEOMETRY.
		dotestcombineGeometryTypes("LINESTRING", "POINT", "GEOMETRY");
		dotestcombineGeometryTypes("MULTILINESTRING", "POINT", "GEOMETRY");
		dotestcombineGeometryTypes("POLYGON", "POINT", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOLYGON", "POINT", "GEOMETRY");
		dotestcombineGeometryTypes("GEOMETRY", "POINT", "GEOMETRY");
		
		// Mirror of the POINT block, here with MULTIPOINT as the second argument.
		dotestcombineGeometryTypes("POINT", "MULTIPOINT", "MULTIPOINT");
		dotestcombineGeometryTypes("MULTIPOINT", "MULTIPOINT", "MULTIPOINT");
		dotestcombineGeometryTypes("LINESTRING", "MULTIPOINT", "GEOMETRY");
		dotestcombineGeometryTypes("MULTILINESTRING", "MULTIPOINT", "GEOMETRY");
		dotestcombineGeometryTypes("POLYGON", "MULTIPOINT", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOLYGON", "MULTIPOINT", "GEOMETRY");
		dotestcombineGeometryTypes("GEOMETRY", "MULTIPOINT", "GEOMETRY");
		
		// The line family follows the same rule: LINESTRING with MULTILINESTRING gives
		// MULTILINESTRING.
		dotestcombineGeometryTypes("POINT", "LINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOINT", "LINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("LINESTRING", "LINESTRING", "LINESTRING");
		dotestcombineGeometryTypes("MULTILINESTRING", "LINESTRING", "MULTILINESTRING");
		dotestcombineGeometryTypes("POLYGON", "LINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOLYGON", "LINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("GEOMETRY", "LINESTRING", "GEOMETRY");

		dotestcombineGeometryTypes("POINT", "MULTILINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOINT", "MULTILINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("LINESTRING", "MULTILINESTRING", "MULTILINESTRING");
		dotestcombineGeometryTypes("MULTILINESTRING", "MULTILINESTRING", "MULTILINESTRING");
		dotestcombineGeometryTypes("POLYGON", "MULTILINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOLYGON", "MULTILINESTRING", "GEOMETRY");
		dotestcombineGeometryTypes("GEOMETRY", "MULTILINESTRING", "GEOMETRY");

		// The polygon family likewise: POLYGON with MULTIPOLYGON gives MULTIPOLYGON, and anything
		// else gives GEOMETRY.
		dotestcombineGeometryTypes("POINT", "POLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOINT", "POLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("LINESTRING", "POLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("MULTILINESTRING", "POLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("POLYGON", "POLYGON", "POLYGON");
		dotestcombineGeometryTypes("MULTIPOLYGON", "POLYGON", "MULTIPOLYGON");
		dotestcombineGeometryTypes("GEOMETRY", "POLYGON", "GEOMETRY");

		dotestcombineGeometryTypes("POINT", "MULTIPOLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOINT", "MULTIPOLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("LINESTRING", "MULTIPOLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("MULTILINESTRING", "MULTIPOLYGON", "GEOMETRY");
		dotestcombineGeometryTypes("POLYGON", "MULTIPOLYGON", "MULTIPOLYGON");
		dotestcombineGeometryTypes("MULTIPOLYGON", "MULTIPOLYGON", "MULTIPOLYGON");
		dotestcombineGeometryTypes("GEOMETRY", "MULTIPOLYGON", "GEOMETRY");

		// GEOMETRY absorbs every type, including itself.
		dotestcombineGeometryTypes("POINT", "GEOMETRY", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOINT", "GEOMETRY", "GEOMETRY");
		dotestcombineGeometryTypes("LINESTRING", "GEOMETRY", "GEOMETRY");
		dotestcombineGeometryTypes("MULTILINESTRING", "GEOMETRY", "GEOMETRY");
		dotestcombineGeometryTypes("POLYGON", "GEOMETRY", "GEOMETRY");
		dotestcombineGeometryTypes("MULTIPOLYGON", "GEOMETRY", "GEOMETRY");
		dotestcombineGeometryTypes("GEOMETRY", "GEOMETRY", "GEOMETRY");
	}
}
