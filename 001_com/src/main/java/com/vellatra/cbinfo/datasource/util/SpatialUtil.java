/*
 * Computes bounding envelopes for geometry held as WKT text, spatial iterators, space-separated
 * box strings and nested row collections, and moves envelopes into and out of rows. The iterator
 * and string overloads fold each extent into running min/max values that start at plus and minus
 * Double.MAX_VALUE, widen any zero-width axis by 1.0 on each side, and then pad by a non-negative
 * buffer. The collection overloads recurse through rows, row lists and composites, pass a partial
 * envelope along through addToBoundingBox, and finish with addBuffer. One WKTReader is created
 * lazily per instance and reused. The four columns written by getBoundingBoxRow are the ones
 * getEnvelopeFromRow reads back.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

public class SpatialUtil {
	/**
	 * Created on the first call to getWktReader and reused for every later WKT parse on this
	 * instance.
	 */
	private WKTReader wktReader = null;
	
	/**
	 * Parses the text with the shared reader and returns the geometry's envelope; text the reader
	 * cannot parse makes it throw.
	 */
	public Envelope getBoundingBox(String wkt) throws Exception{
		final Envelope extent= getWktReader().read(wkt).getEnvelopeInternal();		
		return extent;		
	}	
	
	/**
	 * Scans every row once through the iterator's geometry column and returns null when no row
	 * holds a non-empty geometry; a negative buffer counts as zero.
	 */
	public Envelope getBoundingBox(SpatialIterator iter, double buffer) throws Exception {
		double max = Double.MAX_VALUE;
		boolean allowBuffer = false;
		Envelope e = null;
		if (buffer < 0)
			buffer = 0;

		// The reset here makes a partly consumed iterator scan from its start, and the reset after
		// the loop hands it back to the caller at its start.
		iter.reset();

		long nPoints = 0;
		// bounding box
		double x_min = max;
		double y_min = max;
		double x_max = -max;
		double y_max = -max;

		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			Column c = r.column(iter.getGeoColumn());
			if (c != null && !c.isNull()) {

				Geometry g = c.toGeometry();
				if (g != null && !g.isEmpty()) {

					final Envelope extent = g.getEnvelopeInternal();
					if (extent.getMinX() < x_min)
						x_min = extent.getMinX();
					if (extent.getMinY() < y_min)
						y_min = extent.getMinY();
					if (extent.getMaxX() > x_max)
						x_max = extent.getMaxX();
					if (extent.getMaxY() > y_max)
						y_max = extent.getMaxY();

					nPoints++;
					allowBuffer = true;
				}

			}
		}

		iter.reset();

		// A single point gives min equal to max, so the axis is widened; for example, point (5, 5)
		// becomes x 4..6 and y 4..6. With no geometry the sentinels differ and stay unwidened, but
		// the nPoints check below still returns null.
		if (x_min == x_max) {
			x_min -= 1.0;
			x_max += 1.0;
		}
		if (y_min == y_max) {
			y_min -= 1.0;
			y_max += 1.0;
		}
		// e stays null when no geometry was counted.
		if (nPoints > 0) {
			if (buffer != 0 && allowBuffer) {
				if (allowBuffer) {
					e = new Envelope(x_min - buffer, x_max + buffer, y_min - buffer, y_max + buffer);
				}
			} else {
				e = new Envelope(x_min, x_max, y_min, y_max);
			}
		} 

		return e;

	}
	
	/**
	 * Accepts array of bounding boxes in format: "min_x max_x min_y max_y"
	 * @param bboxes - array of bounding boxes
	 * @param buffer - additional buffer to add to whole bounding box
	 * @return the combined bounding box, or null if a bounding box is malformed
	 */
	public Envelope getBoundingBox(String[] bboxes, double buffer) throws Exception {
		double max = Double.MAX_VALUE;
		// bounding box
		double x_min = max;
		double x_max = -max;
		double y_min = max;
		double y_max = -max;

		// Each entry is trimmed and split on single spaces, so "0 10 0 5" parses, but doubled
		// spaces give extra tokens and the method returns null. A non-numeric token makes
		// Double.valueOf throw, and an empty array builds the result from the untouched sentinels.
		for (int i = 0; i < bboxes.length; i++) {
			String bbox = bboxes[i];
			String[] bboxValues = bbox.trim().split(" ");
			if (bboxValues.length != 4) {
				return null;
			}
			double bbox_x_min = Double.valueOf(bboxValues[0].trim());
			double bbox_x_max = Double.valueOf(bboxValues[1].trim());
			double bbox_y_min = Double.valueOf(bboxValues[2].trim());
			double bbox_y_max = Double.valueOf(bboxValues[3].trim());
			if (buffer < 0)
				buffer = 0;

			// The JTS Envelope constructor orders each pair itself, so a box given as "10 0 5 0"
			// still yields x 0..10 and y 0..5.
			Envelope extent = new Envelope(bbox_x_min, bbox_x_max, bbox_y_min, bbox_y_max);
			if (extent.getMinX() < x_min)
				x_min = extent.getMinX();
			if (extent.getMinY() < y_min)
				y_min = extent.getMinY();
			if (extent.getMaxX() > x_max)
				x_max = extent.getMaxX();
			if (extent.getMaxY() > y_max)
				y_max = extent.getMaxY();

		}

		if (x_min == x_max) {
			x_min -= 1.0;
			x_max += 1.0;
		}
		if (y_min == y_max) {
			y_min -= 1.0;
			y_max += 1.0;
		}
		// Here the buffer is always applied; for example, "0 10 0 5" with buffer 2 gives x -2..12
		// and y -2..7.
		return new Envelope(x_min - buffer, x_max + buffer, y_min - buffer, y_max + buffer);

	}

	/**
	 * Merges the extents of all iterators into one box, resetting each iterator before and after
	 * its scan. It returns null when none of them yields a non-empty geometry.
	 */
	public Envelope getBoundingBox(SpatialIterator[] iters, double buffer) throws Exception {
		Envelope e = null;
		boolean allowBuffer = false;

		double max = Double.MAX_VALUE;

		long nPoints = 0;
		// bounding box
		double x_min = max;
		double y_min = max;
		double x_max = -max;
		double y_max = -max;

		for (int i = 0; i < iters.length; i++) {
			final SpatialIterator iter = iters[i];
			if (buffer < 0)
				buffer = 0;

			iter.reset();
			while (iter.hasNext()) {
				Row r = (Row) iter.next();

				Column c = r.column(iter.getGeoColumn());
				if (c != null && !c.isNull()) {

					Geometry g = c.toGeometry();
					if (g != null && !g.isEmpty()) {
						final Envelope extent = g.getEnvelopeInternal();
						if (extent.getMinX() < x_min)
							x_min = extent.getMinX();
						if (extent.getMinY() < y_min)
							y_min = extent.getMinY();
						if (extent.getMaxX() > x_max)
							x_max = extent.getMaxX();
						if (extent.getMaxY() > y_max)
							y_max = extent.getMaxY();
						nPoints++;
					}

				}
				// allowBuffer turns true as soon as any row is read, with or without geometry; the
				// nPoints check below still returns null when no geometry was found.
				allowBuffer = true;
			}

			iter.reset();

		}
		if (x_min == x_max) {
			x_min -= 1.0;
			x_max += 1.0;
		}
		if (y_min == y_max) {
			y_min -= 1.0;
			y_max += 1.0;
		}

		if (nPoints <= 0) {
			return null;
		}
		if (buffer != 0 && allowBuffer) {
			e = new Envelope(x_min - buffer, x_max + buffer, y_min - buffer, y_max + buffer);
		} else {
			e = new Envelope(x_min, x_max, y_min, y_max);
		}

		return e;

	}
	
	/**
	 * The column is taken from the list's metadata, so null comes back when no column is typed as
	 * geometry.
	 */
	public Envelope getBoundingBox(RowList list, double buffer) throws Exception {
		String geometryColumn = getFirstGeometryColumn(list);
		if (geometryColumn != null) {
			return getBoundingBox(list, buffer, geometryColumn);
		}
		return null;
	}

	/**
	 * The walk starts from a null envelope, so the result stays null when no row has a non-empty
	 * geometry in geocolumn. No 1.0 widening is done on this path.
	 */
	public Envelope getBoundingBox(PCollection pcol, double buffer, String geocolumn) throws Exception{
		Envelope env = addToBoundingBox(pcol, geocolumn, null);
		env = addBuffer(env, buffer);
		return env;
	}

	/**
	 * Returns a new padded envelope rather than changing the given one; null passes through, and a
	 * negative buffer counts as zero.
	 */
	public Envelope addBuffer(Envelope env, double buffer) {
		if (env != null) {
			if (buffer < 0)
				buffer = 0;
			env = new Envelope(env.getMinX() - buffer, env.getMaxX() + buffer, env.getMinY() - buffer, env.getMaxY() + buffer);
		}

		return env;
	}

	/**
	 * Recursive fold: env carries the extent gathered so far and comes back extended, and it is
	 * left unchanged for rows that lack the column or hold an empty geometry. Lists and composites
	 * pass each child in index order, and any other kind of collection returns env as is.
	 */
	private Envelope addToBoundingBox(PCollection pcol, String geocolumn, Envelope env) throws Exception{

		if (pcol.isRow()) {
			double max = Double.MAX_VALUE;

			// bounding box
			double x_min = max;
			double y_min = max;
			double x_max = -max;
			double y_max = -max;
			// Seeding from the incoming envelope makes this row extend the extent rather than
			// replace it.
			if (env != null) {
				x_min = env.getMinX();
				y_min = env.getMinY();
				x_max = env.getMaxX();
				y_max = env.getMaxY();
			}
			Row r = pcol.toRow();
			if (r.columnExists(geocolumn)) {
				Geometry g = r.column(geocolumn).toGeometry();
				if (g != null && !g.isEmpty()) {
					Envelope extent = g.getEnvelopeInternal();
					if (extent.getMinX() < x_min)
						x_min = extent.getMinX();
					if (extent.getMinY() < y_min)
						y_min = extent.getMinY();
					if (extent.getMaxX() > x_max)
						x_max = extent.getMaxX();
					if (extent.getMaxY() > y_max)
						y_max = extent.getMaxY();
					env = new Envelope(x_min, x_max, y_min, y_max);

				}
			}
			return env;
		} else if (pcol.isRowList()) {
			RowList rl = pcol.toRowList();
			for (int i = 0; i < rl.size(); i++) {
				env = addToBoundingBox(rl.row(i), geocolumn, env);
			}

			return env;
		} else if (pcol.isPComposite()) {
			PComposite pcomp = pcol.toPComposite();
			for (int i = 0; i < pcomp.size(); i++) {
				env = addToBoundingBox(pcomp.get(i), geocolumn, env);
			}
			return env;
		} else {
			return env;
		}
	}
	
	
	/**
	 * Returns the JTS type name of the first non-null geometry found depth-first; when geocolumn
	 * is null, each row uses its first geometry column.
	 */
	public String getFirstGeometryType(PCollection pcol, String geocolumn) throws Exception{
		if (pcol.isRow()) {
			Row r = pcol.toRow();
			Column col = null;
			if (geocolumn == null) {
				for (int i = 0; i < r.size(); i++) {
					col = r.column(i);
					if (col.isGeometry()) {
						break;
					}
				}
				// When no column is geometry, the loop leaves col at the last column, so it is
				// cleared here.
				if (col != null && !col.isGeometry()) col = null;
			}
			else {
				col = r.column(geocolumn);
			}
			if (col != null && !col.isNull() && !col.isIndicatedNull()) {
				return col.toGeometry().getGeometryType();
			}
			return null;
		}
		
		else if (pcol.isRowList()) {
			RowList rl = pcol.toRowList();
			for (int i = 0; i < rl.size(); i++) {
				String gtype = getFirstGeometryType(rl.row(i), geocolumn);
				if (gtype != null) return gtype;
			
			}
			return null;
		}
		else if (pcol.isPComposite()) {
			PComposite pcomp = pcol.toPComposite ();
			for (int i = 0; i < pcomp.size(); i++) {
				String gtype = getFirstGeometryType(pcomp.get(i), geocolumn);
				if (gtype != null) return gtype;
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * A single row is checked through its column values, while a row list is checked through its
	 * metadata, so an empty list still reports its geometry column.
	 */
	public String getFirstGeometryColumn(PCollection pcol) throws Exception {
		if (pcol.isRow()) {
			Row r = pcol.toRow();
			Column col = null;
			for (int i = 0; i < r.size(); i++) {
				col = r.column(i);
				if (col.isGeometry()) {
					break;
				}
			}
			if (col == null || !col.isGeometry()) return null;
			return col.getName();
		
		}
		else if (pcol.isRowList()) {
			RowMetadata rm = pcol.toRowList().getMetadata();
			for (int i = 0; i < rm.size(); i++) {
				// type index 9 denotes a geometry column
				if (rm.column(i).getType().getIndex() == 9)
					return rm.column(i).getName(); 
			}
			return null;
		
		}
		else if (pcol.isPComposite()) {
			PComposite pcomp = pcol.toPComposite ();
			for (int i = 0; i < pcomp.size(); i++) {
				String name = getFirstGeometryColumn(pcomp.get(i));
				if (name != null) return name;
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Builds the reader on a factory with a default PrecisionModel and SRID 0 once, then returns
	 * the same reader on every call.
	 */
	public WKTReader getWktReader() {
		if (wktReader == null) {
			PrecisionModel pm = new PrecisionModel();
			GeometryFactory gFact = new GeometryFactory(pm, 0);
			wktReader = new WKTReader(gFact);
		}
		return wktReader;
	}
	
	/**
	 * The column names must match those that getEnvelopeFromRow reads.
	 */
	public Row getBoundingBoxRow(Envelope bbox) {
		RowMetadata rm = new RowMetadata("", 4);
		rm.set(0, new ColumnMetadata("min_x_wc", 2));
		rm.set(1, new ColumnMetadata("min_y_wc", 2));
		rm.set(2, new ColumnMetadata("max_x_wc", 2));
		rm.set(3, new ColumnMetadata("max_y_wc", 2));
		
		Row ext = rm.createRow();
		ext.column(0).set(bbox.getMinX());
		ext.column(1).set(bbox.getMinY());
		ext.column(2).set(bbox.getMaxX());
		ext.column(3).set(bbox.getMaxY());
		
		return ext;
	}
	
	/**
	 * The Envelope constructor takes x min, x max, y min, y max, an order that differs from the
	 * column order written by getBoundingBoxRow.
	 */
	public Envelope getEnvelopeFromRow(Row r) {
		Envelope bbox  = null;
		try {
			bbox = new Envelope (r.column("min_x_wc").toDouble(), r.column("max_x_wc").toDouble(),r.column("min_y_wc").toDouble(), r.column("max_y_wc").toDouble());
						
		}
		catch (Exception e){
			// missing or invalid bounding box columns yield null
		}
		return bbox;
	}
	
	
	/**
	 * Joins r with the row from getBoundingBoxRow through Row.compose, so the result carries the
	 * four extent columns as well.
	 */
	public Row addBoundingBoxToRow(Row r, Envelope bbox) {
		Row r2 =  Row.compose(r, getBoundingBoxRow(bbox));
		return r2;
	}
	

}
