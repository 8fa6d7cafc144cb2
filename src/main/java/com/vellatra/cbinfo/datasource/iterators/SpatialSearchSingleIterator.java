package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

import java.lang.reflect.Method;

/**
 * Yields the rows of the target iterator whose geometry relates to one fixed selector geometry.
 */
public class SpatialSearchSingleIterator extends AbstractReadAheadIterator {
	
	private Geometry selectorGeo = null;
	private String selectMethodName  = null;
	private Method selectMethod = null;

	private String intersectionMatrix = null;
	private boolean inverse = false;
	
	private String geoColumnName = null; 
	private int geoColumnIdx = -1; 
	
	public SpatialSearchSingleIterator(Geometry selectorGeo, Iterator targetIterator, String selectMethodName, String intersectionMatrix, boolean inverse, long maxResults) throws Exception {
		super(targetIterator, maxResults);
	
		this.intersectionMatrix = intersectionMatrix;
		this.inverse = inverse;
		this.selectMethodName = selectMethodName;
		// The target must be a SpatialIterator; there is no explicit check here, so the cast fails
		// otherwise.
		this.geoColumnName = ((SpatialIterator)targetIterator).getGeoColumn();
		this.selectorGeo = selectorGeo;
		
		// Must precede the lookup, since it may rename the method to "relate". An unknown method
		// name fails the constructor, as there is no predicate fallback here.
		setMatrix();
		selectMethod = SpatialFunctions.getFilterMethod(this.selectMethodName); 
	
	}
	
	protected void  finalize() throws Throwable {
		  try {
			  close();
		  }
		  finally {
		    super.finalize();  
		  }
	}
	
	
	protected Row getModifiedRow(Row r) throws Exception {
	
		//familje kendskab brugt her
		if(geoColumnIdx==-1)
			geoColumnIdx = r.getMetadata().columnIndex(geoColumnName);
			
		// The index is resolved from the first row and reused for every later row.
		if(geoColumnIdx==-1) 
			throw new Exception("Geometry column '" + geoColumnName + "' missing in input");
			
		Geometry g = r.column(geoColumnIdx).toGeometry();
		
		
		
		if (SpatialFunctions.isRelated(selectorGeo, g, selectMethod, intersectionMatrix,  inverse))
			return r;
		else
			return null;		
	}

	
	
	
	
	
	public void close() throws Exception {
		super.close();
		selectorGeo = null;
		selectMethod = null;
		intersectionMatrix = null;
	}
	
	
	/**
	 * selectMethodName must not be null when no matrix is given, because it is dereferenced in
	 * that case.
	 */
	private void setMatrix() {
	
		if (
				( 
				 this.intersectionMatrix ==  null
				 || this.intersectionMatrix.trim().length() == 0 									
				)
				
				&&  
				( 
				  this.selectMethodName.equalsIgnoreCase("common_interior_point") 
				  || this.selectMethodName.equalsIgnoreCase("common-interior-point")
				)
		)	{
		
			//interiors must intersect
			this.selectMethodName = "relate";
			this.intersectionMatrix = "T********";
			
			/*
			 * ',I=0' whould also suffice for the CIP criteria. 
			 * Unfortunately it is not well defined when lines as treated as polygons or points or which of the properties take precedence. 
			 * Here lines are always treated as lines i.e. also to include lines on the boarder 
			 * (problems arises if a boarder-line is not inside a feature, but crossing a number of features, 
			 * end lies mostly outside - should it then not be included) 
			 * Points are always treatet as points (i.e. not on boarder of a polygon) 
			 * and polygons are treated as polygons(which is okay, as polygons cannot 'lie inside')
			 * 
			 * Generel: .T*******
			 */
		}
	}

	



}
