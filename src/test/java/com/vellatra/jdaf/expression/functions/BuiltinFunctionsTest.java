/*
 * Evaluates built-in functions from expression text with no value source: math, geometry from WKT
 * strings or GeoJSON, geometry validation and string functions. Wrong argument counts or types and
 * bad geometry text must raise ExprException.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.StringExpression;

import org.junit.Assert;
import org.junit.Test;

/**
 * Built-in math, geometry and string functions, evaluated from expression text. The timestamp
 * functions are tested by TimestampTestSuite.
 */
public class BuiltinFunctionsTest {
	/**
	 * A 2 by 2 square: area 4, perimeter 8, centroid (1,1).
	 */
	private static final String SQUARE = "'POLYGON((0 0, 2 0, 2 2, 0 2, 0 0))'";
	/**
	 * The vertex order makes two edges cross at (1,1), so the ring is invalid.
	 */
	private static final String BOWTIE = "'POLYGON((0 0, 2 2, 2 0, 0 2, 0 0))'";

	private String str(String expr) throws ExprException {
		return new StringExpression(expr).evaluate();
	}

	private double num(String expr) throws ExprException {
		return new NumExpression(expr).evaluate();
	}

	/**
	 * Passes on any ExprException, whatever its type.
	 */
	private void fails(String expr) {
		try {
			str(expr);
			Assert.fail(expr + " should fail");
		} catch (ExprException e) {
			// expected
		}
	}

	@Test
	public void testMath() throws ExprException {
		Assert.assertEquals(2, num("Abs(1 - 3)"), 0);
		Assert.assertEquals(7, num("Max(1, 7, 3)"), 0);
		Assert.assertEquals(1024, num("Pow(2, 10)"), 0);
		// Half rounds up, 2.5 to 3.
		Assert.assertEquals(3, num("Round(2.5)"), 0);
		Assert.assertEquals(180, num("ToDegrees(Pi())"), 1e-9);
	}

	@Test
	public void testMathErrors() {
		fails("Sqrt('16')");
		fails("Pow(2)");
		fails("Max()");
		fails("Pi(1)");
	}

	@Test
	public void testGeometry() throws ExprException {
		Assert.assertEquals("POINT (1 1)", str("ToString(Centroid(" + SQUARE + "))"));
		Assert.assertEquals(5, num("Distance('POINT(0 0)', 'POINT(3 4)')"), 0);
		Assert.assertEquals(4, num("GeometryArea(" + SQUARE + ")"), 0);
		Assert.assertEquals(8, num("GeometryLength(" + SQUARE + ")"), 0);
		// As JoinSpatial writes the bounding box keys.
		Assert.assertEquals("1", str(" ToString(XMin(ToGeometry('LINESTRING(1 2, 3 5)')))"));
		Assert.assertEquals(5, num("YMax(ToGeometry('LINESTRING(1 2, 3 5)'))"), 0);
		Assert.assertEquals("true", str("Within('POINT(1 1)', " + SQUARE + ")"));
		// The 4 by 4 exterior of area 16 minus the 1 by 1 hole gives 15.
		Assert.assertEquals(15, num("GeometryArea(GeoJsonToGeometry('Polygon', '[[[0,0],[4,0],[4,4],[0,4],[0,0]],[[1,1],[2,1],[2,2],[1,2],[1,1]]]'))"), 0);
		// Contains asks whether the first geometry contains the second, so a point cannot contain
		// the square.
		Assert.assertEquals("false", str("Contains('POINT(1 1)', " + SQUARE + ")"));
		// GeometryN counts from 1, so 2 is the second point; 3 fails below.
		Assert.assertEquals("POINT (5 5)", str("ToString(GeometryN('MULTIPOINT((0 0), (5 5))', 2))"));
		Assert.assertEquals("LINESTRING (2 3, 3 4)", str("ToString(Translate('LINESTRING(0 0, 1 1)', 2, 3))"));
		// The hull of these points is the 2 by 2 square; (1,1) is inside it.
		Assert.assertEquals(4, num("GeometryArea(ConvexHull('MULTIPOINT((0 0), (2 0), (1 1), (2 2), (0 2))'))"), 0);
		double concave = num("GeometryArea(ConcaveHull('MULTIPOINT((0 0), (2 0), (1 1), (2 2), (0 2))'))");
		// The concave hull is only bounded by the convex hull's area of 4.
		Assert.assertTrue("" + concave, concave > 0 && concave <= 4);
	}

	@Test
	public void testGeometryValidation() throws ExprException {
		// The expressions DatasourceHandler and GeometryValidIterator evaluate for each row.
		Assert.assertEquals("Self-intersection at or near point (1.0, 1.0, NaN)", str("GeometryError(" + BOWTIE + ")"));
		Assert.assertEquals("POINT (1 1)", str("ToString(GeometryErrorPosition(" + BOWTIE + "))"));
		Assert.assertEquals("true", str("IsNull(GeometryError(" + SQUARE + "))"));
		// A buffer of radius 100 around the centroid covers the square, so they share interior
		// points; CIP is tested as the same check.
		Assert.assertEquals("true", str("CommonInteriorPoint(Buffer(Centroid (" + SQUARE + "),100), " + SQUARE + ")"));
		Assert.assertEquals("true", str("CIP(" + SQUARE + ", 'POINT(1 1)')"));
	}

	@Test
	public void testGeometryErrors() {
		fails("Distance('POINT(0 0)')");
		fails("Centroid('NO WKT')");
		fails("GeometryN('MULTIPOINT((0 0), (5 5))', 3)");
		fails("Translate('POINT(0 0)', 'a', 1)");
	}

	@Test
	public void testString() throws ExprException {
		Assert.assertEquals("a+b+C", str("Replace('a-b-C', '-', '+')"));
		// The test expects "ab" followed by three characters of the repeated "xy".
		Assert.assertEquals("abxyx", str("LPad('ab', 5, 'xy')"));
		fails("Upper(1)");
	}

	/**
	 * The timeout stops the test if padding with an empty string never reaches the length; "ab" is
	 * expected back unchanged.
	 */
	@Test(timeout = 10000)
	public void testLPadEmptyPadding() throws ExprException {
		Assert.assertEquals("ab", str("LPad('ab', 5, '')"));
	}
}
