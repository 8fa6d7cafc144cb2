/*
 * Runs the GML geometry parsers directly through the SAX reader, without any feature wrapper. GML
 * 3 point, curve, surface and multi-curve forms, the GML 2 coordinates element with its own
 * separators, and the rounding of the fixedMax8 factory are checked. Malformed coordinates or
 * member types must fail with a SAXException.
 */
package com.vellatra.gistools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellatra.gistools.geom.GeometryFactories;
import com.vellatra.gistools.sax.AddAllParser;
import com.vellatra.gistools.sax.ListElement;
import com.vellatra.gistools.sax.ParserMap;
import com.vellatra.gistools.sax.SAXHandler;
import com.vellatra.gistools.sax.gml.geom.GeometryParsers;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;

import org.junit.Test;
import org.xml.sax.SAXException;

public class GeometryParsersTest
{
	/**
	 * Namespace declaration placed in the root start tag so the gml: prefixes in each body
	 * resolve.
	 */
	private static final String GML = "xmlns:gml=\"http://www.opengis.net/gml\"";

	/** Parses the geometries inside a root element the way a feature property holds them. */
	private static List<Object> parse(String body) throws Exception
	{
		// Maps the root element to an AddAllParser over the geometry element map, so each
		// top-level geometry is appended in document order to the root's ListElement, which
		// SAXHandler.read returns.
		ParserMap map = new ParserMap();
		map.put("root", new AddAllParser(new GeometryParsers(GeometryFactories.fixedMax8).getGeometryMap()));
		return ((ListElement) SAXHandler.read("<root " + GML + ">" + body + "</root>", map, null)).getList();
	}

	@Test
	public void testGml3Geometries() throws Exception
	{
		List<Object> g = parse("<gml:Point><gml:pos>1 2</gml:pos></gml:Point>"
				+ "<gml:LineString><gml:posList srsDimension=\"3\">0 0 5 3 4 6</gml:posList></gml:LineString>"
				+ "<gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>0 0 10 0 10 10 0 10 0 0</gml:posList></gml:LinearRing></gml:exterior>"
				+ "<gml:interior><gml:LinearRing><gml:pos>1 1</gml:pos><gml:pos>2 1</gml:pos><gml:pos>2 2</gml:pos><gml:pos>1 1</gml:pos></gml:LinearRing></gml:interior></gml:Polygon>"
				+ "<gml:MultiCurve><gml:curveMember><gml:LineString><gml:posList>0 0 1 1</gml:posList></gml:LineString></gml:curveMember>"
				+ "<gml:curveMember><gml:LineString><gml:posList>2 2 3 3</gml:posList></gml:LineString></gml:curveMember></gml:MultiCurve>");
		// Rings, positions and curve members are consumed by their parent geometry, so only the
		// four top-level geometries reach the list.
		assertEquals(4, g.size());
		assertEquals(2.0, ((Point) g.get(0)).getY(), 0);
		LineString ls = (LineString) g.get(1);
		assertEquals(2, ls.getNumPoints());
		// srsDimension 3 reads the posList in triples, (0,0,5) and (3,4,6), so there are two
		// points, the second with z 6 and a plan length of sqrt(3*3 + 4*4) = 5.
		assertEquals(6.0, ls.getCoordinateN(1).z, 0);
		assertEquals(5.0, ls.getLength(), 1e-9);
		Polygon p = (Polygon) g.get(2);
		assertEquals(1, p.getNumInteriorRing());
		// The interior ring is built from separate pos elements, and the result must equal the
		// posList form: 100 - 0.5 = 99.5.
		assertEquals(99.5, p.getArea(), 1e-9);
		assertEquals(2, ((MultiLineString) g.get(3)).getNumGeometries());
	}

	@Test
	public void testCoordinatesSeparatorsAndPrecision() throws Exception
	{
		// cs separates values within a tuple, ts separates tuples and decimal is the decimal mark,
		// so "1,123456789;2|3;4,5" gives (1.123456789, 2) and (3, 4.5).
		Geometry g = (Geometry) parse("<gml:LineString><gml:coordinates cs=\";\" ts=\"|\" decimal=\",\">"
				+ "1,123456789;2|3;4,5</gml:coordinates></gml:LineString>").get(0);
		assertEquals(2, g.getNumPoints());
		// fixedMax8 keeps eight decimals
		assertEquals(1.12345679, g.getCoordinates()[0].x, 0);
		assertEquals(4.5, g.getCoordinates()[1].y, 0);
	}

	@Test
	public void testBadGeometryFails() throws Exception
	{
		// The three cases are a non-numeric coordinate, a posList of four values that cannot be
		// split into triples, and a Point where a polygonMember needs a polygon.
		for (String bad : new String[] { "<gml:Point><gml:coordinates>1,x</gml:coordinates></gml:Point>",
				"<gml:LineString><gml:posList srsDimension=\"3\">1 2 3 4</gml:posList></gml:LineString>",
				"<gml:MultiPolygon><gml:polygonMember><gml:Point><gml:pos>1 2</gml:pos></gml:Point></gml:polygonMember></gml:MultiPolygon>" })
		{
			try
			{
				parse(bad);
				fail(bad);
			}
			catch (SAXException e)
			{
				// Both error prefixes are accepted because value errors and member type errors are
				// reported under different messages.
				assertTrue(e.getMessage().startsWith("Bad GML") || e.getMessage().startsWith("Wrong geometry"));
			}
		}
	}
}
