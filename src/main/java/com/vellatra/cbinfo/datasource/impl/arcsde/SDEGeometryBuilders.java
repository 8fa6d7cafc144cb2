package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.esri.sde.sdk.client.SeCoordinateReference;
import com.esri.sde.sdk.client.SeShape;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * Turns SDE shapes into JTS geometries and back. A builder makes its geometries with the
 * GeometryFactory it is given, so they carry that factory's precision model.
 */
public class SDEGeometryBuilders {

	private GeometryFactory factory = null;

	public SDEGeometryBuilders(GeometryFactory factory) {
		this.factory = factory;
	}

	/**
	 * The geometry of a shape, made by this builder's factory; null for a null or nil shape.
	 */
	public Geometry createGeometry(SeShape shape) throws Exception {
		Geometry g = shape == null ? null : shape.getGeometry();
		if (g == null) {
			return null;
		}
		return factory.createGeometry(g);
	}

	/**
	 * Releases the factory; the builder can't be used after this.
	 */
	public void close() {
		factory = null;
	}

	/**
	 * A shape in the given coordinate reference holding the geometry, for a query filter or a row
	 * of the layer named.
	 */
	public static SeShape constructShape(Geometry geometry, SeCoordinateReference coordRef, String layerName) throws Exception {
		if (coordRef == null) {
			throw new Exception("Layer '" + layerName + "' has no coordinate reference");
		}
		SeShape shape = new SeShape(coordRef);
		shape.setGeometry(geometry);
		return shape;
	}
}
