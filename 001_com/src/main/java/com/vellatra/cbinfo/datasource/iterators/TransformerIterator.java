/*
 * Wraps a spatial iterator and returns, for each of its rows, a copy whose geometry column holds
 * the result of an EPSGTransform expression from one code to another. reset, hasNext and
 * getGeoColumn delegate to the wrapped iterator, and the geometry column name is the same before
 * and after the transform.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

public class TransformerIterator implements SpatialIterator{

	private SpatialIterator masterIterator = null;
	
	private GeometryExpression transformerExpr = null;
	private DatasourceResolver datasourceResolver = null;
	
	public TransformerIterator(SpatialIterator masterIterator, String fromEPSG, String toEPSG) throws Exception {
		this.masterIterator = masterIterator;
		   
		//Expression er: '<expr>, <fra-epsg-kode>, <til-epsg-kode>'
		String expr = "EPSGTransform("+ masterIterator.getGeoColumn() + ",'" + fromEPSG + "','" + toEPSG + "')";
		// The expression is parsed once here. For a column geom and codes a and b it reads
		// EPSGTransform(geom,'a','b').
		transformerExpr = new GeometryExpression(expr);
	}
	
	
	protected void  finalize() throws Throwable {
		  try {
			  close();
		  }
		  finally {
		    super.finalize();  
		  }
	}
	
	
	public void reset() throws Exception {
		masterIterator.reset();
	}
	
	public void close() throws Exception {
		if (masterIterator != null) {
			masterIterator.close();
			masterIterator = null;
		}
	}
	
	public String getGeoColumn() {
		return masterIterator.getGeoColumn();
	}
	
	public boolean hasNext() throws Exception {
		return masterIterator.hasNext();
	}
	
	public Object next() throws Exception {
		Row r = (Row)masterIterator.next();
		
		// The expression is evaluated against the row as read, and its result is written into the
		// geometry column of the copy.
		Geometry g2 = transformerExpr.evaluate(r);
		Row r2 = (Row)r.copy();
		
		r2.column(getGeoColumn()).set(g2);
		return r2;
	}
}
