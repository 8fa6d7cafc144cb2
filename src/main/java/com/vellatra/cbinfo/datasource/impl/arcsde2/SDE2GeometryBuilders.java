package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.esri.sde.sdk.client.SeCoordinateReference;
import com.esri.sde.sdk.client.SeShape;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * Turns SDE shapes into JTS geometries and back. A builder makes its geometries with the
 * GeometryFactory it is given, so they carry that factory's precision model.
 */
public class SDE2GeometryBuilders {

	private GeometryFactory factory = null;

	public SDE2GeometryBuilders(GeometryFactory factory) {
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
	 * A shape in the given coordinate reference holding the geometry (a null geometry gives a nil
	 * shape).
	 */
	public static SeShape constructShape(Geometry geometry, SeCoordinateReference coordRef) throws Exception {
		SeShape shape = new SeShape(coordRef);
		shape.setGeometry(geometry);
		return shape;
	}
}
