package com.esri.sde.sdk.client;

import java.io.Serializable;

/**
 * Stand-in for the coordinate reference of the ArcSDE client (com.esri.sde.sdk.client), part of
 * the in-process replacement of an ArcSDE server. A layer gets one when it is created and its
 * shapes are made in it. The replacement keeps coordinates as the caller's geometry gives them,
 * so the reference carries no system or precision of its own.
 */
public class SeCoordinateReference implements Serializable {

	private static final long serialVersionUID = 1L;

	SeCoordinateReference() {
	}
}
