/*
 * Represents a rectangular bounding box as four nullable coordinates. It is built from
 * xmin/ymin/xmax/ymax child elements of an XML node, from explicit values, or by parsing a
 * comma-separated string. It converts back into a four-column Row named extent, or into the same
 * comma-separated text that parseMapserverExtent reads. So toString and parsing round-trip when
 * all four values are set.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class Extent {
	
	private static final String XMIN = "xmin";
	private static final String YMIN = "ymin";
	private static final String XMAX = "xmax";
	private static final String YMAX = "ymax";
	
	private Double xMin = null;
	private Double yMin = null;
	private Double xMax = null;
	private Double yMax = null;
	

	public Extent(Node extentConfig) throws Exception {
    	// A missing child element leaves its coordinate null, while non-numeric text throws
    	// NumberFormatException.
    	String s = XMLTools2.getNodeValue(extentConfig, XMIN);
    	if (s != null) {
    		xMin = Double.parseDouble(s);
    	}
    	
    	s = XMLTools2.getNodeValue(extentConfig, YMIN);
    	if (s != null) {
    		yMin = Double.parseDouble(s);
    	}

    	s = XMLTools2.getNodeValue(extentConfig, XMAX);
    	if (s != null) {
    		xMax = Double.parseDouble(s);
    	}

    	s = XMLTools2.getNodeValue(extentConfig, YMAX);
    	if (s != null) {
    		yMax = Double.parseDouble(s);
    	}
	}
	

	public Extent(Double minX, Double minY, Double maxX, Double maxY) {
    	xMin = minX;
    	yMin = minY;
    	xMax = maxX;
    	yMax = maxY;
	}


	public Double getXMin() {
		return xMin;
	}


	public void setXMin(Double min) {
		xMin = min;
	}


	public Double getYMin() {
		return yMin;
	}


	public void setYMin(Double min) {
		yMin = min;
	}


	public Double getXMax() {
		return xMax;
	}


	public void setXMax(Double max) {
		xMax = max;
	}

	
	public Double getYMax() {
		return yMax;
	}


	public void setYMax(Double max) {
		yMax = max;
	}
	

	public Row toRow() {
		
		ColumnMetadata[] cm = {	new ColumnMetadata(XMIN, 2)
							  , new ColumnMetadata(YMIN, 2)
							  , new ColumnMetadata(XMAX, 2)
							  , new ColumnMetadata(YMAX, 2)};
		RowMetadata rm = new RowMetadata("extent", cm);
		Row r = rm.createRow(); 
		r.column(XMIN).set(xMin);
		r.column(YMIN).set(yMin);
		r.column(XMAX).set(xMax);
		r.column(YMAX).set(yMax);
		return r;
		
	}


	public static Extent parseMapserverExtent(String extent) throws IllegalArgumentException, NumberFormatException {
		double[] values = new double[4];
		// The first nextToken(",") switches the tokenizer to comma-only delimiters, so coordinates
		// are split at commas alone. parseDouble then trims surrounding spaces, so "1, 2,3,4"
		// still parses.
		StringTokenizer tok = new StringTokenizer(extent);
		int i=0;
		for (;i < values.length && tok.hasMoreTokens();i++) {
			String dbl = tok.nextToken(",");
			values[i] = Double.parseDouble(dbl);
		}
		// Four values followed by more text are rejected, as in "1,2,3,4,5", and fewer than four
		// are rejected too, as in "1,2". "1,2,3,4" gives xMin 1, yMin 2, xMax 3, yMax 4.
		if (i >= 4 && tok.hasMoreTokens()) {
			throw new IllegalArgumentException("Too many values in extent '" + extent + "'");
		} else if (i < 4) {
			throw new IllegalArgumentException("Not enough values in extent '" + extent + "'");
		} else {
			return new Extent(Double.valueOf(values[0]), Double.valueOf(values[1]), Double.valueOf(values[2]), Double.valueOf(values[3]));
		}
	}


	public String mapServerExtentString() {
		// Set values print like 1.0,2.0,3.0,4.0. A null coordinate prints as null, which
		// parseMapserverExtent would reject.
		return "" + xMin + ',' + yMin + ',' + xMax + ',' + yMax;
		}
	
	
	public String toString() {
		return mapServerExtentString();
	}

}
