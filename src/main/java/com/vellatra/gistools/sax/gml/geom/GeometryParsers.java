/*
 * Builds one tree of ParserMaps in the constructor for SAXHandler to walk. Each geometry element
 * maps to a GeometryParser whose own map points either to the coordinate parsers or, for Polygon
 * and the Multi kinds, to AddAllParser wrappers. Those wrappers flatten boundary and member
 * elements, so rings or geometries land directly in the geometry's ListElement. Coordinate parsers
 * add Coordinate[] arrays, and GeometryParser.parseContents then joins those arrays or copies the
 * collected geometries into the typed array its kind needs. After construction the maps are only
 * read, and geometryMap doubles as the members' map, so Multi geometries nest.
 */
package com.vellatra.gistools.sax.gml.geom;

import com.vellatra.gistools.sax.AbstractComplexParser;
import com.vellatra.gistools.sax.AddAllParser;
import com.vellatra.gistools.sax.ComplexElement;
import com.vellatra.gistools.sax.ListElement;
import com.vellatra.gistools.sax.ParserMap;
import com.vellatra.gistools.sax.SAXHandler;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parsers that turn GML 2 and GML 3 geometries into JTS geometries made by the given factory:
 * Point, LineString, LinearRing, Polygon (outerBoundaryIs/innerBoundaryIs or exterior/interior),
 * MultiPoint, MultiLineString, MultiCurve, MultiPolygon, MultiSurface and MultiGeometry, with
 * their coordinates as coordinates, pos or posList. Every coordinate is made precise with the
 * factory's precision model.
 */
public class GeometryParsers
{
	/**
	 * Kind codes, also used as indexes into the names array of geometryName, so the two orders
	 * must match.
	 */
	private static final int POINT = 0, LINESTRING = 1, LINEARRING = 2, POLYGON = 3, MULTIPOINT = 4, MULTILINESTRING = 5,
			MULTIPOLYGON = 6, COLLECTION = 7;

	/**
	 * Makes every geometry, and its precision model rounds every coordinate.
	 */
	private final GeometryFactory factory;

	private final ParserMap geometryMap = new ParserMap();

	public GeometryParsers(GeometryFactory factory)
	{
		this.factory = factory;

		// Shared by Point, LineString and LinearRing; several coordinate children in one geometry
		// are joined in document order.
		ParserMap coordinateMap = new ParserMap();
		coordinateMap.put("coordinates", new CoordinatesParser());
		coordinateMap.put("pos", new PosParser(false));
		coordinateMap.put("posList", new PosParser(true));

		// One ring parser serves both a top-level LinearRing and the rings inside polygon
		// boundaries.
		GeometryParser ringParser = new GeometryParser(coordinateMap, LINEARRING);
		geometryMap.put("Point", new GeometryParser(coordinateMap, POINT));
		geometryMap.put("LineString", new GeometryParser(coordinateMap, LINESTRING));
		geometryMap.put("LinearRing", ringParser);

		ParserMap ringMap = new ParserMap();
		ringMap.put("LinearRing", ringParser);
		// Passes its rings on, so outerBoundaryIs followed by two innerBoundaryIs leaves [shell,
		// hole1, hole2] in the polygon's list.
		AddAllParser boundaryParser = new AddAllParser(ringMap);
		ParserMap polygonMap = new ParserMap();
		for (String name : new String[] { "outerBoundaryIs", "innerBoundaryIs", "exterior", "interior" })
			polygonMap.put(name, boundaryParser);
		geometryMap.put("Polygon", new GeometryParser(polygonMap, POLYGON));

		// Members hold any geometry; the Multi parser checks the kind when it builds the result.
		AddAllParser memberParser = new AddAllParser(geometryMap);
		// memberParser reads with geometryMap itself, and the Multi entries below go into that
		// same map object, so a member may hold any geometry, even another Multi; plural forms
		// such as pointMembers add each of their geometries.
		ParserMap memberMap = new ParserMap();
		for (String name : new String[] { "pointMember", "pointMembers", "lineStringMember", "curveMember", "curveMembers",
				"polygonMember", "surfaceMember", "surfaceMembers", "geometryMember", "geometryMembers" })
			memberMap.put(name, memberParser);
		geometryMap.put("MultiPoint", new GeometryParser(memberMap, MULTIPOINT));
		geometryMap.put("MultiLineString", new GeometryParser(memberMap, MULTILINESTRING));
		// Shares the MULTILINESTRING kind, so its members must be LineStrings (a LinearRing is
		// one).
		geometryMap.put("MultiCurve", new GeometryParser(memberMap, MULTILINESTRING));
		geometryMap.put("MultiPolygon", new GeometryParser(memberMap, MULTIPOLYGON));
		geometryMap.put("MultiSurface", new GeometryParser(memberMap, MULTIPOLYGON));
		geometryMap.put("MultiGeometry", new GeometryParser(memberMap, COLLECTION));
	}

	/**
	 * Parsers by geometry element name; each one adds a JTS Geometry to its parent.
	 */
	public ParserMap getGeometryMap()
	{
		return geometryMap;
	}

	/**
	 * A third value becomes Z and further values are ignored; makePrecise rounds in place, so with
	 * 1e8 as scale 1.123456789 becomes 1.12345679.
	 */
	private Coordinate coordinate(double[] values, int offset, int dimension)
	{
		Coordinate c = (dimension > 2) ? new Coordinate(values[offset], values[offset + 1], values[offset + 2])
				: new Coordinate(values[offset], values[offset + 1]);
		factory.getPrecisionModel().makePrecise(c);
		return c;
	}

	/**
	 * With decimal "," the part "1,5" becomes "1.5"; an empty part, such as from "1,,2" with cs
	 * ";", fails parseDouble and surfaces as a SAXException.
	 */
	private static double[] numbers(String[] parts, String decimal) throws SAXException
	{
		double[] d = new double[parts.length];
		try
		{
			for (int i = 0; i < parts.length; i++)
				d[i] = Double.parseDouble(decimal.equals(".") ? parts[i].trim() : parts[i].trim().replace(decimal, "."));
		}
		catch (NumberFormatException e)
		{
			throw new SAXException("Bad GML coordinate: " + e.getMessage());
		}
		return d;
	}

	/**
	 * Keeps the element's attributes for parseContents.
	 */
	private static class AttributedElement extends ListElement
	{
		final String[] values;

		AttributedElement(String... values)
		{
			this.values = values;
		}
	}

	/**
	 * GML 2 coordinates with the separators of its cs, ts and decimal attributes; adds a
	 * Coordinate[].
	 */
	private class CoordinatesParser extends AbstractComplexParser
	{
		public ComplexElement startElement(String elementName, Attributes attrs)
		{
			// Missing attributes fall back to cs ",", ts " " and decimal "."; attributes are
			// looked up with no namespace.
			return new AttributedElement(SAXHandler.getAttribute(attrs, "", "cs", ","), SAXHandler.getAttribute(attrs, "", "ts", " "),
					SAXHandler.getAttribute(attrs, "", "decimal", "."));
		}

		public Object parseContents(ComplexElement element) throws SAXException
		{
			String[] a = ((AttributedElement) element).values;
			String text = (element.getText() != null) ? element.getText().trim() : "";
			if (text.length() == 0)
				return new Coordinate[0];
			// A whitespace ts splits on any run of whitespace, so "1,2  3,4\n5,6" gives three
			// tuples; any other ts is split on literally.
			String[] tuples = (a[1].trim().length() == 0) ? text.split("\\s+") : text.split(Pattern.quote(a[1]));
			Coordinate[] coords = new Coordinate[tuples.length];
			for (int i = 0; i < tuples.length; i++)
			{
				// Example: tuple "1,2,3" with cs "," gives d = {1, 2, 3} and a 3D coordinate.
				double[] d = numbers(tuples[i].trim().split(Pattern.quote(a[0])), a[2]);
				if (d.length < 2)
					throw new SAXException("Bad GML coordinates: " + tuples[i]);
				coords[i] = coordinate(d, 0, d.length);
			}
			return coords;
		}
	}

	/**
	 * GML 3 pos (one position, as many numbers as dimensions) and posList (srsDimension numbers a
	 * position, 2 when the attribute is missing); adds a Coordinate[].
	 */
	private class PosParser extends AbstractComplexParser
	{
		private final boolean list;

		PosParser(boolean list)
		{
			this.list = list;
		}

		public ComplexElement startElement(String elementName, Attributes attrs)
		{
			// srsDimension wins over dimension, which wins over the default "2"; only posList uses
			// it.
			return new AttributedElement(SAXHandler.getAttribute(attrs, "", "srsDimension", SAXHandler.getAttribute(attrs, "", "dimension", "2")));
		}

		public Object parseContents(ComplexElement element) throws SAXException
		{
			String text = (element.getText() != null) ? element.getText().trim() : "";
			if (text.length() == 0)
				return new Coordinate[0];
			double[] d = numbers(text.split("\\s+"), ".");
			// For pos the count of numbers is the dimension, so "1 2 3" is one 3D point; for
			// posList with srsDimension 3, "1 2 3 4 5 6" is two points. A non-numeric srsDimension
			// throws NumberFormatException, not SAXException.
			int dim = list ? Integer.parseInt(((AttributedElement) element).values[0].trim()) : d.length;
			// Seven numbers with dimension 2, or a dimension below 2, are rejected.
			if (dim < 2 || d.length % dim != 0)
				throw new SAXException("Bad GML positions: " + text);
			Coordinate[] coords = new Coordinate[d.length / dim];
			for (int i = 0; i < coords.length; i++)
				coords[i] = coordinate(d, i * dim, dim);
			return coords;
		}
	}

	private class GeometryParser extends AbstractComplexParser
	{
		private final int kind;

		GeometryParser(ParserMap map, int kind)
		{
			super(map);
			this.kind = kind;
		}

		public Object parseContents(ComplexElement element) throws SAXException
		{
			// Holds Coordinate[] arrays for the point, line and ring kinds, LinearRings for
			// Polygon, and geometries for the Multi kinds.
			List<Object> parts = ((ListElement) element).getList();
			try
			{
				switch (kind)
				{
				case POINT:
				{
					Coordinate[] c = coordinates(parts);
					// No coordinates gives an empty point; of several, only the first is used.
					return factory.createPoint(c.length > 0 ? c[0] : null);
				}
				case LINESTRING:
					return factory.createLineString(coordinates(parts));
				case LINEARRING:
					// JTS rejects an unclosed ring or one with too few points with
					// IllegalArgumentException, turned into a SAXException below.
					return factory.createLinearRing(coordinates(parts));
				case POLYGON:
				{
					// The exterior comes first in both GML 2 and GML 3; the rest are holes.
					LinearRing[] rings = parts.toArray(new LinearRing[parts.size()]);
					// Math.max keeps the hole count at 0 for a polygon with no rings, which then
					// becomes an empty polygon.
					LinearRing[] holes = new LinearRing[Math.max(rings.length - 1, 0)];
					System.arraycopy(rings, 1, holes, 0, holes.length);
					return factory.createPolygon(rings.length > 0 ? rings[0] : null, holes);
				}
				case MULTIPOINT:
					// Copying into the typed array throws ArrayStoreException for a member of the
					// wrong kind, such as a Polygon inside a MultiPoint.
					return factory.createMultiPoint(parts.toArray(new Point[parts.size()]));
				case MULTILINESTRING:
					return factory.createMultiLineString(parts.toArray(new LineString[parts.size()]));
				case MULTIPOLYGON:
					return factory.createMultiPolygon(parts.toArray(new Polygon[parts.size()]));
				default:
					return factory.createGeometryCollection(parts.toArray(new Geometry[parts.size()]));
				}
			}
			catch (ArrayStoreException e)
			{
				throw new SAXException("Wrong geometry kind inside a GML " + geometryName() + ": " + parts);
			}
			catch (IllegalArgumentException e)
			{
				throw new SAXException("Bad GML " + geometryName() + ": " + e.getMessage());
			}
		}

		private String geometryName()
		{
			// Indexed by kind, so a MultiCurve or MultiSurface is named MultiLineString or
			// MultiPolygon in messages.
			return new String[] { "Point", "LineString", "LinearRing", "Polygon", "MultiPoint", "MultiLineString", "MultiPolygon",
					"MultiGeometry" }[kind];
		}

		private Coordinate[] coordinates(List<Object> parts)
		{
			// Concatenates the arrays of all coordinate children in order.
			List<Coordinate> all = new ArrayList<Coordinate>();
			for (Object o : parts)
				for (Coordinate c : (Coordinate[]) o)
					all.add(c);
			return all.toArray(new Coordinate[all.size()]);
		}
	}
}
