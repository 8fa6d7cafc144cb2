package com.esri.sde.sdk.client;

/**
 * Stand-in for an extent (envelope) of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server.
 */
public class SeExtent {

	private double minX;
	private double minY;
	private double maxX;
	private double maxY;

	SeExtent(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}
}
