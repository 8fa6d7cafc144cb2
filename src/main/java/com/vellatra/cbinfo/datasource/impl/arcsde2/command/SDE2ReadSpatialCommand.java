/*
 * Reads features inside a rectangle taken from the input row's min_x_wc, min_y_wc, max_x_wc and
 * max_y_wc columns. The rectangle is widened when degenerate and clipped to the layer extent. It
 * is then turned into an SeShape for a spatial SDE2Iterator. A box outside the layer yields null
 * instead of an iterator, and a null row searches with a shape built from the layer's coordinate
 * reference alone.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2GeometryBuilders;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeExtent;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeShape;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

public class SDE2ReadSpatialCommand extends SDE2AbstractReadCommand {
	/**
	 * Default command name "read-spatial".
	 */
	public SDE2ReadSpatialCommand() {
		super("read-spatial");
	}

	public SDE2ReadSpatialCommand(String commandName) {
		super(commandName);
	}

	protected SDE2Iterator createSDEIterator(
		Row inputRow,
		SeConnection seConn, 
		SeLayer seLayer, 
		SeTable seTable,
		SeVersion version		
	) throws SeException, Exception {
		// Extract boundings from 'inputRow'
		SeShape[] shapes = new SeShape[1];
		if(inputRow!=null) {
			double minX = inputRow.column("min_x_wc").toDouble();
			double minY = inputRow.column("min_y_wc").toDouble();
			double maxX = inputRow.column("max_x_wc").toDouble();
			double maxY = inputRow.column("max_y_wc").toDouble();
			
			/**
			 * Find new bounding box dimensions to match the layer.
			 */
			if(maxX == minX) {
				// A zero-width side is widened by one unit each way, e.g. minX = maxX = 100
				// becomes 99..101.
				minX = minX - 1;
				maxX = maxX + 1;
			}
			if(maxY == minY) {
				minY = minY - 1;
				maxY = maxY + 1;
			}
			
			// Check if recordset intersects with layer
			SeExtent env = seLayer.getExtent();
			// Touching edges still count as intersecting; e.g. a layer spanning 0..50 in X and a
			// request of 60..70 gives 50 < 60, so null is returned.
			if(maxX < env.getMinX() || env.getMaxX() < minX || maxY < env.getMinY() || env.getMaxY() < minY) {
				return null;
			}
			
			// Requested bounding box may be larger than layer bounding box
			if(minX < env.getMinX()) {
				// Clipping keeps the box inside the layer, e.g. a request of -10..20 against a
				// layer of 0..50 becomes 0..20.
				minX = env.getMinX();
			}
			if(minY < env.getMinY()) {
				minY = env.getMinY();
			}
			if(maxX > env.getMaxX()) {
				maxX = env.getMaxX();
			}
			if(maxY > env.getMaxY()) {
				maxY = env.getMaxY();
			}
		
			// The fifth point repeats the first so the linear ring is closed.
			Coordinate[] coords = new Coordinate[5];
			coords[0] = new Coordinate(minX, minY);
			coords[1] = new Coordinate(maxX, minY);
			coords[2] = new Coordinate(maxX, maxY);
			coords[3] = new Coordinate(minX, maxY);
			coords[4] = new Coordinate(minX, minY);
			
			GeometryFactory gf = new GeometryFactory(new PrecisionModel(8388608));
			Polygon polygon = gf.createPolygon(gf.createLinearRing(coords), null);
			shapes[0] = SDE2GeometryBuilders.constructShape(polygon, seLayer.getCoordRef());

		} else {
			shapes[0] = new SeShape(seLayer.getCoordRef());
		}
		
		// A complete rectangle may be created. Returns a spatial iterator accordingly
		SDE2Iterator iter = null;
		// If shape construction gave null, no iterator is created and null is returned.
		if(shapes[0]!=null) {
			iter = new SDE2Iterator(seConn, seLayer, seTable, version, shapes, 0);
		}
		return iter;
	}
}
