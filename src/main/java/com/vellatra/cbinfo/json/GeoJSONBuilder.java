/*
 * Turns a rowlist into a GeoJSON FeatureCollection string by appending to one StringBuilder.
 * buildFeatureCollection writes the header, the optional named crs and the feature list.
 * writeFeature splits each row into a geometry and properties, and writeGeometry recurses through
 * the JTS geometry types down to writeCoordinates and writeCoordinate. Names and string values
 * pass through JsonUtils.jsonstringescape, and every method is static with no shared state.
 */
package com.vellatra.cbinfo.json;

import com.vellatra.cbinfo.servlet.adminservlet.JsonUtils;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Builds a GeoJSON FeatureCollection from a rowlist: one feature a row, the first geometry column
 * as the feature's geometry and the other columns as its properties.
 */
public class GeoJSONBuilder {

	public static String buildFeatureCollection(RowList rl) throws Exception {
		return buildFeatureCollection(rl, null);
	}

	/**
	 * @param epsgCode the EPSG code of the geometries ("25832" or "EPSG:25832"); when given, it
	 *            is written as the collection's named crs
	 */
	public static String buildFeatureCollection(RowList rl, String epsgCode) throws Exception {
		StringBuilder sb = new StringBuilder(1000);
		sb.append("{\"type\":\"FeatureCollection\"");
		// A null or blank code leaves out the crs member. "25832" becomes "EPSG:25832", while
		// "epsg:25832" is kept as given because the prefix test ignores case.
		if (epsgCode != null && epsgCode.trim().length() > 0) {
			String code = epsgCode.trim();
			if (!code.toUpperCase().startsWith("EPSG:")) code = "EPSG:" + code;
			sb.append(",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"");
			JsonUtils.jsonstringescape(sb, code);
			sb.append("\"}}");
		}
		sb.append(",\"features\":[");
		// A null rowlist gives an empty features array rather than an error.
		for (int i = 0; rl != null && i < rl.size(); i++) {
			if (i > 0) sb.append(',');
			writeFeature(sb, rl.row(i));
		}
		sb.append("]}");
		return sb.toString();
	}

	private static void writeFeature(StringBuilder sb, Row row) {
		Geometry geometry = null;
		boolean geometryFound = false;
		StringBuilder props = new StringBuilder();
		for (int i = 0; i < row.size(); i++) {
			Column col = row.column(i);
			// Later geometry columns fail this test and are written as ordinary properties through
			// writeValue.
			if (col.isGeometry() && !geometryFound) {
				geometryFound = true;
				// A null first geometry column still counts as found, so the feature's geometry is
				// JSON null and no later geometry column takes its place.
				geometry = col.isNull() ? null : col.toGeometry();
				continue;
			}
			if (props.length() > 0) props.append(',');
			props.append('"');
			JsonUtils.jsonstringescape(props, col.getName());
			props.append("\":");
			writeValue(props, col);
		}
		// Properties go to a separate buffer during the loop because the geometry has to be
		// written before them but is only known once the loop ends.
		sb.append("{\"type\":\"Feature\",\"geometry\":");
		writeGeometry(sb, geometry);
		sb.append(",\"properties\":{").append(props).append("}}");
	}

	/**
	 * Integral columns are written as whole numbers and other numerics as doubles. NaN and
	 * infinite values, which JSON numbers cannot hold, fall through to the quoted toString branch.
	 */
	private static void writeValue(StringBuilder sb, Column col) {
		if (col.isNull()) {
			sb.append("null");
		} else if (col.isBoolean()) {
			sb.append(col.toBoolean());
		} else if (col.isIntegral()) {
			sb.append(col.toLong());
		} else if (col.isNumeric() && !Double.isNaN(col.toDouble()) && !Double.isInfinite(col.toDouble())) {
			sb.append(col.toDouble());
		} else {
			sb.append('"');
			JsonUtils.jsonstringescape(sb, col.toString());
			sb.append('"');
		}
	}

	/**
	 * Writes the geometry as a GeoJSON geometry object, or null.
	 */
	private static void writeGeometry(StringBuilder sb, Geometry g) {
		if (g == null) {
			sb.append("null");
		} else if (g instanceof Point) {
			sb.append("{\"type\":\"Point\",\"coordinates\":");
			writeCoordinate(sb, g.getCoordinate());
			sb.append('}');
		} else if (g instanceof LineString) {
			sb.append("{\"type\":\"LineString\",\"coordinates\":");
			writeCoordinates(sb, g.getCoordinates());
			sb.append('}');
		} else if (g instanceof Polygon) {
			sb.append("{\"type\":\"Polygon\",\"coordinates\":");
			writePolygon(sb, (Polygon) g);
			sb.append('}');
		} else if (g instanceof MultiPoint) {
			sb.append("{\"type\":\"MultiPoint\",\"coordinates\":");
			writeCoordinates(sb, g.getCoordinates());
			sb.append('}');
		} else if (g instanceof MultiLineString) {
			sb.append("{\"type\":\"MultiLineString\",\"coordinates\":[");
			for (int i = 0; i < g.getNumGeometries(); i++) {
				if (i > 0) sb.append(',');
				writeCoordinates(sb, g.getGeometryN(i).getCoordinates());
			}
			sb.append("]}");
		} else if (g instanceof MultiPolygon) {
			sb.append("{\"type\":\"MultiPolygon\",\"coordinates\":[");
			for (int i = 0; i < g.getNumGeometries(); i++) {
				if (i > 0) sb.append(',');
				writePolygon(sb, (Polygon) g.getGeometryN(i));
			}
			sb.append("]}");
		} else {
			// Each member is written by a recursive call, so nested collections nest in the
			// output.
			sb.append("{\"type\":\"GeometryCollection\",\"geometries\":[");
			GeometryCollection gc = (GeometryCollection) g;
			for (int i = 0; i < gc.getNumGeometries(); i++) {
				if (i > 0) sb.append(',');
				writeGeometry(sb, gc.getGeometryN(i));
			}
			sb.append("]}");
		}
	}

	/**
	 * Writes the exterior ring and then each hole in JTS order, so a polygon with one hole gives
	 * [[ring],[hole]].
	 */
	private static void writePolygon(StringBuilder sb, Polygon p) {
		sb.append('[');
		writeCoordinates(sb, p.getExteriorRing().getCoordinates());
		for (int i = 0; i < p.getNumInteriorRing(); i++) {
			sb.append(',');
			writeCoordinates(sb, p.getInteriorRingN(i).getCoordinates());
		}
		sb.append(']');
	}

	private static void writeCoordinates(StringBuilder sb, Coordinate[] coords) {
		sb.append('[');
		for (int i = 0; i < coords.length; i++) {
			if (i > 0) sb.append(',');
			writeCoordinate(sb, coords[i]);
		}
		sb.append(']');
	}

	private static void writeCoordinate(StringBuilder sb, Coordinate c) {
		// z is appended only when it is not NaN, which JTS uses for a 2D coordinate, so positions
		// come out as [x,y] or [x,y,z].
		sb.append('[').append(c.x).append(',').append(c.y);
		if (!Double.isNaN(c.z)) sb.append(',').append(c.z);
		sb.append(']');
	}
}
