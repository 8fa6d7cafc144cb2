/*
 * Reads a GeoJSON string with org.json and makes two passes over the features: the first infers a
 * column type for each property key, the second creates the rows and fills in values converted to
 * that type, plus the built geometry. Type codes come from typeOf: 1 for booleans, 4 for integers,
 * 2 for other numbers and 5 for anything else. A 0 in the map means only nulls have been seen so
 * far. Geometry building recurses through toGeometry, polygon, coordinates and coordinate, all
 * using the instance's one GeometryFactory.
 */
package com.vellatra.cbinfo.json;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses GeoJSON (a FeatureCollection, a single Feature or a bare geometry) into a rowlist: one
 * row a feature, a column for each property found in any feature and the geometry in the column
 * shape_wkt.
 */
public class GeoJSONParser {

	private static final String SHAPE_WKT = "shape_wkt";

	private final GeometryFactory gf = new GeometryFactory();

	public RowList parseJson2RowList(String jsonString) throws Exception {
		JSONObject root = new JSONObject(jsonString.trim());
		// optString gives "" when type is missing, so such an object is treated as a bare
		// geometry, and toGeometry then throws from getString("type").
		String type = root.optString("type");
		List<JSONObject> features = new ArrayList<JSONObject>();
		if (type.equals("FeatureCollection")) {
			JSONArray arr = root.getJSONArray("features");
			for (int i = 0; i < arr.length(); i++)
				features.add(arr.getJSONObject(i));
		} else if (type.equals("Feature")) {
			features.add(root);
		} else {
			// A bare geometry is wrapped in a feature with no properties, so it yields a single
			// row holding only the geometry.
			JSONObject feature = new JSONObject();
			feature.put("geometry", root);
			features.add(feature);
		}

		// The columns: the properties in the order first met, typed by their non-null values (mixed kinds widen)
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		for (JSONObject f : features) {
			JSONObject props = f.optJSONObject("properties");
			if (props == null) continue;
			for (Iterator<String> it = props.keys(); it.hasNext();) {
				String key = it.next();
				Object v = props.get(key);
				Integer t = types.get(key);
				int n = typeOf(v);
				// For example, values 3 then 2.5 go 4 to 2. Values 3 then "a" go 4 to 5, and true
				// then 1 go 1 to 5. A key whose first value is null stays 0 until a non-null value
				// arrives.
				if ((t == null || t.intValue() == 0) && v != JSONObject.NULL) types.put(key, n);
				else if (t == null) types.put(key, 0);
				else if (v != JSONObject.NULL && t.intValue() != n) types.put(key, (t.intValue() == 2 || t.intValue() == 4) && (n == 2 || n == 4) ? 2 : 5);
			}
		}
		RowMetadata rm = new RowMetadata(0);
		for (Map.Entry<String, Integer> e : types.entrySet())
			rm.add(new ColumnMetadata(e.getKey(), e.getValue().intValue() == 0 ? 5 : e.getValue().intValue()));
		// If a property is itself named shape_wkt, that column keeps its inferred type and still
		// receives the geometry below.
		if (!rm.columnExists(SHAPE_WKT)) rm.add(new ColumnMetadata(SHAPE_WKT, 9));

		RowList rl = rm.createRowList();
		for (JSONObject f : features) {
			Row r = rl.createRow();
			JSONObject props = f.optJSONObject("properties");
			if (props != null) {
				for (Iterator<String> it = props.keys(); it.hasNext();) {
					String key = it.next();
					Object v = props.get(key);
					// Null values are left unset, and a shape_wkt property is never copied, so
					// that column holds only the feature geometry.
					if (v == JSONObject.NULL || key.equals(SHAPE_WKT)) continue;
					int t = types.get(key).intValue();
					// Values are read to match the column type. An integer in a decimal column
					// becomes a double (3 gives 3.0), and any value in a string column is stored
					// by toString, so 5 becomes "5".
					if (t == 1) r.column(key).set(props.getBoolean(key));
					else if (t == 4) r.column(key).set(props.getLong(key));
					else if (t == 2) r.column(key).set(props.getDouble(key));
					else r.column(key).set(v.toString());
				}
			}
			JSONObject g = f.optJSONObject("geometry");
			// optJSONObject gives null for a missing, null or non-object geometry, which leaves
			// shape_wkt unset on that row.
			if (g != null) r.column(SHAPE_WKT).set(toGeometry(g));
		}
		return rl;
	}

	private static int typeOf(Object v) {
		if (v instanceof Boolean) return 1;
		if (v instanceof Integer || v instanceof Long) return 4;
		// A BigDecimal with no fractional digits counts as an integer: 12 gives 4 while 12.5 gives
		// 2.
		if (v instanceof Number) return (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) ? 4 : 2;
		return 5;
	}

	private Geometry toGeometry(JSONObject g) throws Exception {
		String type = g.getString("type");
		if (type.equals("GeometryCollection")) {
			JSONArray arr = g.getJSONArray("geometries");
			Geometry[] geoms = new Geometry[arr.length()];
			for (int i = 0; i < arr.length(); i++)
				geoms[i] = toGeometry(arr.getJSONObject(i));
			return gf.createGeometryCollection(geoms);
		}
		// Coordinates are read before the type is matched, so an unknown type without coordinates
		// throws from getJSONArray instead of reaching the message below.
		JSONArray c = g.getJSONArray("coordinates");
		if (type.equals("Point")) return gf.createPoint(coordinate(c));
		if (type.equals("LineString")) return gf.createLineString(coordinates(c));
		if (type.equals("Polygon")) return polygon(c);
		if (type.equals("MultiPoint")) {
			Point[] pts = new Point[c.length()];
			for (int i = 0; i < c.length(); i++)
				pts[i] = gf.createPoint(coordinate(c.getJSONArray(i)));
			return gf.createMultiPoint(pts);
		}
		if (type.equals("MultiLineString")) {
			LineString[] lines = new LineString[c.length()];
			for (int i = 0; i < c.length(); i++)
				lines[i] = gf.createLineString(coordinates(c.getJSONArray(i)));
			return gf.createMultiLineString(lines);
		}
		if (type.equals("MultiPolygon")) {
			Polygon[] polys = new Polygon[c.length()];
			for (int i = 0; i < c.length(); i++)
				polys[i] = polygon(c.getJSONArray(i));
			return gf.createMultiPolygon(polys);
		}
		throw new Exception("Unknown GeoJSON geometry type '" + type + "'");
	}

	private Polygon polygon(JSONArray rings) {
		// The first ring is the shell and the rest are holes, so three rings give two holes. An
		// empty rings array throws from getJSONArray(0).
		LinearRing shell = gf.createLinearRing(coordinates(rings.getJSONArray(0)));
		LinearRing[] holes = new LinearRing[rings.length() - 1];
		for (int i = 1; i < rings.length(); i++)
			holes[i - 1] = gf.createLinearRing(coordinates(rings.getJSONArray(i)));
		return gf.createPolygon(shell, holes);
	}

	private static Coordinate[] coordinates(JSONArray arr) {
		Coordinate[] coords = new Coordinate[arr.length()];
		for (int i = 0; i < arr.length(); i++)
			coords[i] = coordinate(arr.getJSONArray(i));
		return coords;
	}

	private static Coordinate coordinate(JSONArray c) {
		// Only the first three positions are read. Two values give a 2D coordinate whose z is NaN,
		// and any beyond the third are ignored.
		return c.length() > 2 ? new Coordinate(c.getDouble(0), c.getDouble(1), c.getDouble(2)) : new Coordinate(c.getDouble(0), c.getDouble(1));
	}
}
