package com.esri.sde.sdk.client;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;

/**
 * Stand-in for a shape of the ArcSDE client (com.esri.sde.sdk.client), part of the in-process
 * replacement of an ArcSDE server. A shape belongs to a coordinate reference and holds one JTS
 * geometry, or none (a nil shape). The program's geometry builders turn their geometry into a
 * shape with setGeometry and read it back with getGeometry; both copy, so a stored shape never
 * shares coordinates with the caller.
 */
public class SeShape implements Serializable {

	private static final long serialVersionUID = 1L;

	private SeCoordinateReference coordRef;
	private Geometry geometry = null;

	/**
	 * A nil shape in the given coordinate reference.
	 */
	public SeShape(SeCoordinateReference coordRef) {
		this.coordRef = coordRef;
	}

	/**
	 * Makes this shape hold a copy of the geometry; null or an empty geometry makes it nil.
	 */
	public void setGeometry(Geometry geometry) {
		if (geometry == null || geometry.isEmpty()) {
			this.geometry = null;
		} else {
			this.geometry = (Geometry) geometry.clone();
		}
	}

	/**
	 * A copy of the shape's geometry, or null for a nil shape.
	 */
	public Geometry getGeometry() {
		return geometry == null ? null : (Geometry) geometry.clone();
	}

	/**
	 * The shape's envelope; a null envelope for a nil shape.
	 */
	Envelope envelope() {
		return geometry == null ? new Envelope() : geometry.getEnvelopeInternal();
	}

	SeShape copy() {
		SeShape copy = new SeShape(coordRef);
		copy.geometry = geometry;
		return copy;
	}
}
