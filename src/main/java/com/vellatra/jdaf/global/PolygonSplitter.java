package com.vellatra.jdaf.global;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryComponentFilter;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;
import com.vividsolutions.jts.operation.union.UnaryUnionOp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splits polygons given an array of line strings.
 * 
 * Polygons are split by lines, so best effort is made to 
 * drop any intersecting geometries that are not LineStrings.
 */
public class PolygonSplitter {
	
	GeometryFactory geomFact = null;
	
	static class LineStringExtractor extends ArrayList<LineString> implements GeometryComponentFilter {
		
		GeometryFactory lineStringFactory = null;
		
		public LineStringExtractor() {
			
		}
		
		public LineStringExtractor(GeometryFactory lineStringFactory) {
			this.lineStringFactory = lineStringFactory;
		}

		@Override
		public void filter(Geometry g) {
			// Only line components are kept, so points and polygon areas in either input are
			// skipped. Applied to a polygon, this collects just its shell and hole rings.
			if (g instanceof LineString ) {
				LineString l = (LineString) g;
				// Rings are rebuilt as plain line strings only when a factory was given; the
				// no-argument extractor keeps them as rings.
				if(lineStringFactory != null && (l instanceof LinearRing)) {
					l = lineStringFactory.createLineString(l.getCoordinates());
				}
				add(l);
			}
		}
		
	}
	
	public PolygonSplitter(GeometryFactory gf) {
		geomFact = gf;
	}
	
	/**
	 * @see #split(Geometry, Geometry...)
	 */
	public List<Polygon> split(Polygon polyGeom, Geometry... lineWork) {
		return split((Geometry) polyGeom,lineWork);
	}
	
	/**
	 * @see #split(Geometry, Geometry...)
	 */
	public List<Polygon> split(MultiPolygon polyGeom, Geometry... lineWork) {
		return split((Geometry) polyGeom,lineWork);
	}
	
	public List<Polygon> split(Geometry polyGeom, Geometry... lineWork) {
		
		List<Polygon> resultPolyList = new ArrayList<Polygon>();
		
		// Any other geometry type gives an empty list rather than an error.
		if (!(polyGeom instanceof Polygon || polyGeom instanceof MultiPolygon)) {
			return resultPolyList;
		}
		
		// Extract the boundary lines from the input poly.
		// Linear rings are turned into plain line strings by the factory.
		LineStringExtractor lineExtractor = new LineStringExtractor(geomFact);
		polyGeom.apply(lineExtractor);
		
		// Return the empty result if there are no boundary lines.
		if (lineExtractor.size() == 0) {
			return resultPolyList;
		}

		
		// Now get the lines of each input geometry (Hopefully just LineStrings and/or LinearRings).
		for (Geometry g : lineWork) {
			// Cutting lines go into the same list as the boundary, so the union nodes them all
			// together.
			g.apply(lineExtractor);
		}
		
		// lineExtractor holds both the boundary of the polygon and the lines
		// which are going to be used to cut the original polygon.  Throw them all into a
		// UnaryUnionOp so we can build polygons out of everything.
		UnaryUnionOp uOp = new UnaryUnionOp(lineExtractor);
		Geometry union = uOp.union();
			
		// Now build the polygon tiles
		Polygonizer polygonizer = new Polygonizer();
		polygonizer.add(union);
		
		// Loop through each polygonized object returned by the Polygonizer.
		// Only add the objects to the resultPolyList if the tile lies within
		// the main polygon (polyGeom).  If it doesn't lie within, then we have
		// created a tile that is part of an island or hole.
		Collection<Polygon> polys = polygonizer.getPolygons();
		for (Polygon p : polys) {
			// Polygonizing also builds tiles that fill holes. A tile is kept only if its interior
			// point lies in the original geometry.
			if (polyGeom.contains(p.getInteriorPoint())) {
				resultPolyList.add(p);
			}			
		}
		return resultPolyList;
	}
}
