package com.esri.sde.sdk.client;

/**
 * Stand-in for a shape filter of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server: a row passes when the shape in its spatial column
 * meets the filter's shape by the search method. The method the callers use, 0, is the envelope
 * search: the row passes when the envelopes of the two shapes intersect (touching counts). A nil
 * or null shape passes no filter and lets no row pass.
 */
public class SeShapeFilter {

	/** The envelope search. */
	static final int METHOD_ENVELOPE = 0;

	private String table;
	private String spatialColumn;
	private SeShape shape;
	private int method;

	public SeShapeFilter(String table, String spatialColumn, SeShape shape, int method) throws SeException {
		if (method != METHOD_ENVELOPE) {
			throw new SeException(SeError.BAD_CALL, "Search method " + method + " is not supported", "Only the envelope search (0) is");
		}
		this.table = table;
		this.spatialColumn = spatialColumn;
		this.shape = shape == null ? null : shape.copy();
		this.method = method;
	}

	String getTable() {
		return table;
	}

	String getSpatialColumn() {
		return spatialColumn;
	}

	/** Whether the row's shape passes the filter. */
	boolean passes(SeShape rowShape) {
		if (shape == null || rowShape == null || method != METHOD_ENVELOPE) {
			return false;
		}
		return shape.envelope().intersects(rowShape.envelope());
	}
}
