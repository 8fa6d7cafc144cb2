package com.vellatra.jdaf.global;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.union.UnaryUnionOp;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits line geometry by other geometries and keeps only the pieces lying on the input lines.
 */
public class LineStringSplitter {

	GeometryFactory geomFact = null;
	double interiorPointDist;

	public LineStringSplitter(GeometryFactory gf, double interiorPointDist) {
		this.geomFact = gf;
		this.interiorPointDist = interiorPointDist;
	}

	public List<LineString> split(LineString lineGeom, Geometry... lineWork) {
		return split((Geometry) lineGeom, lineWork);
	}

	public List<LineString> split(MultiLineString lineGeom, Geometry... lineWork) {
		return split((Geometry) lineGeom, lineWork);
	}

	/**
	 * Splits linestrings by a set of geometries, keeping the pieces that
	 * lie on the input lines.
	 */
	public List<LineString> split(Geometry lineGeom,
			Geometry... lineWork) {

		// create an output collection of line strings
		List<LineString> resultLineList = new ArrayList<>();

		// verify input for correct type
		if (!(lineGeom instanceof LineString)
				&& !(lineGeom instanceof MultiLineString))
			return resultLineList;

		// extract the lines that will be the target of spatial edits
		PolygonSplitter.LineStringExtractor lineExtractor0 = new PolygonSplitter.LineStringExtractor(
				geomFact);
		lineGeom.apply(lineExtractor0);

		// ensure we were actually sent linestrings
		if (lineExtractor0.size() == 0)
			return resultLineList;

		// add the linework of each supplied work geometry to the extractor
		for (Geometry g : lineWork)
			g.apply(lineExtractor0);

		// perform union op
		UnaryUnionOp uOp = new UnaryUnionOp(lineExtractor0);
		Geometry union = uOp.union();

		// extract the flattened linework
		PolygonSplitter.LineStringExtractor lineExtractor1 = new PolygonSplitter.LineStringExtractor(
				geomFact);
		union.apply(lineExtractor1);

		for (LineString l : lineExtractor1) {
			Point p = getInteriorPoint(l);
			// calculate distance from line to original path
			double distance = lineGeom.distance(p);
			// The test is strict, so an interiorPointDist of 0 keeps nothing. Pieces from the
			// cutting geometry that lie away from the input lines are dropped.
			if (distance < interiorPointDist) {
				resultLineList.add(l);
			}
		}

		return resultLineList;
	}

	// Returns a point lying on the given line
	private Point getInteriorPoint(LineString l) {

		Point p;
		if (l.getNumPoints() > 2) {
			p = l.getFactory().createPoint(l.getCoordinateN(1));
		} else {
			// compute interiorpoint (equidistant to the endpoints)
			Coordinate s = l.getCoordinateN(0);
			Coordinate e = l.getCoordinateN(1);
			p = l.getFactory().createPoint(
					new Coordinate(0.5 * (s.x + e.x), 0.5 * (s.y + e.y)));
		}
		return p;
	}
}
