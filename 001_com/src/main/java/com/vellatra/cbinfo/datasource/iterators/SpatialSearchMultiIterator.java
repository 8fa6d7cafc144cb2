/*
 * Filters a target iterator's rows by testing each target geometry against the rows of a second,
 * selector iterator. getModifiedRow returns the target row, a widened copy of it, or null. For
 * each target row the selector is reset and scanned from its first row until one selector row
 * satisfies either a SpatialFunctions filter method or a compiled Predicate, so the worst case
 * costs target rows times selector rows. Column indexes, the result count, the validation
 * high-water mark and the widened result metadata are cached across calls, and reset clears the
 * counters. When keepSelectorGeometry is set, a matched row gets an extra selector_geo column
 * holding the geometry of the selector row that matched.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.NamespaceAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

import java.lang.reflect.Method;

public class SpatialSearchMultiIterator extends AbstractReadAheadIterator {
	
	private SpatialIterator selectorIterator = null;
	private String selectorGeoColumnName = null; 
	private String targetGeoColumnName = null; 
	private RowMetadata targetRowMetadata = null; 
	private String selectMethodName  = null;
	private Method selectMethod = null;
	
	private Predicate selectPredicate = null;
	
	/**
	 * -1 means not yet looked up. The index is resolved from the first selector row and reused for
	 * every later selector row, so all selector rows must share one column layout.
	 */
	private int selectorGeoColumnIdx = -1; 
	private int targetGeoColumnIdx = -1; 
	
	private String intersectionMatrix = null;
	private boolean inverse = false;
	private long maxResults = -1;
	private boolean keepSelectorGeometry = true;

	private boolean exceptionOnMaxResult = false;
	
	/**
	 * Number of matched rows returned since construction or the last reset. It is compared against
	 * maxResults before each target row is evaluated.
	 */
	private long count = 0L;
	private boolean maxResultError = false;

	
	private RowMetadata resultRM = null;
	 
	private boolean closeSelectorIteratoronExit = false;
		
	private boolean validateSelector = false;
	private boolean validateTarget = false;
	/**
	 * Highest 1-based selector position whose geometry has already passed validation. Positions at
	 * or below it are not validated again.
	 */
	private int lastValidated = 0;

	private Row inputRow = null;
	
	public static final String SELECTOR_GEOMETRY_COLUMNNAME = "selector_geo";

/**
 * Same as the full constructor, with exceptionOnMaxResult set to false, so hitting the limit only
 * sets the flag and drops rows.
 */
public SpatialSearchMultiIterator(Iterator selectorIterator, Iterator targetIterator, String selectMethodName, String expectedIntersectionMatrix, boolean inverse, long maxResults, boolean keepSelectorGeometry) throws Exception {
		this(selectorIterator, targetIterator, selectMethodName, expectedIntersectionMatrix, inverse, maxResults, false, keepSelectorGeometry);
	}
	
	
	
	public SpatialSearchMultiIterator(Iterator selectorIterator, Iterator targetIterator, String selectMethodName, String expectedIntersectionMatrix, boolean inverse, long maxResults, boolean exceptionOnMaxResult, boolean keepSelectorGeometry) throws Exception {
		super(targetIterator, maxResults);
	
	
		// Both sources must be SpatialIterators, because their geometry column names are read from
		// them just below.
		if(!(selectorIterator instanceof SpatialIterator))
			throw new Exception("Spatial functions not supported on the search datasource");
		if(!(targetIterator instanceof SpatialIterator))
			throw new Exception("Spatial functions not supported on the target datasource");
	
	
		this.selectorIterator = (SpatialIterator)selectorIterator;
		this.selectorGeoColumnName = ((SpatialIterator)selectorIterator).getGeoColumn();
		this.targetGeoColumnName = ((SpatialIterator)targetIterator).getGeoColumn();
		this.intersectionMatrix = expectedIntersectionMatrix;
		this.selectMethodName = selectMethodName;
		this.inverse = inverse;
		this.maxResults = maxResults;
		this.keepSelectorGeometry = keepSelectorGeometry;
		this.exceptionOnMaxResult = exceptionOnMaxResult;

		// Runs before the filter-method lookup because it may rewrite selectMethodName to
		// "relate".
		setMatrix();
		
		
		// Exactly one of selectMethod and selectPredicate ends up set, and getModifiedRow uses the
		// predicate whenever it is non-null.
		try {
			this.selectMethod = SpatialFunctions.getFilterMethod(this.selectMethodName); 
		}
		catch(Exception e) {
			//Metodenavn ikke fundet i SpatialFilters, så forsøg at instantiere dette som et prædikat 
			selectPredicate = new Predicate(this.selectMethodName);
		}
		
	}
	
	
	protected void  finalize() throws Throwable {
		  try {
			  close();
		  }
		  finally {
		    super.finalize();  
		  }
	}
	
	
	/**
	 * The selector is reset as well, and the count, the limit flag and lastValidated are cleared,
	 * so a rerun starts with the full result budget and validates again.
	 */
	public void reset()  throws Exception {
		selectorIterator.reset();
		super.reset();
		count = 0L;
		this.maxResultError = false;
		lastValidated = 0;
	}

	
	/**
	 * The selector is closed only when closeSelectorIteratoronExit is set. Otherwise only the
	 * reference is cleared and the selector iterator itself stays open.
	 */
	public void close() throws Exception {
		super.close();

		if (closeSelectorIteratoronExit && selectorIterator != null) {
			selectorIterator.close();
			selectorIterator = null;
		}
		
		selectorIterator = null;
		resultRM = null;
		selectorGeoColumnName = null; 
		targetGeoColumnName = null; 
		targetRowMetadata = null;
		selectMethodName  = null;
		selectMethod = null;
		selectPredicate = null;
		intersectionMatrix = null;
	}
	
	
	protected Row getModifiedRow(Row row2) throws Exception {
		// Passes -1 as the row position that the predicate's "target" RowAdapter receives.
		return getModifiedRow(row2, -1);
	}
	
	
	protected Row getModifiedRow(Row row2, long rowPosition) throws Exception {
		boolean found = false;
		
		// The limit is checked before any work is done. With maxResults 10, after ten matches
		// count is 10, 10 > 9 holds, and the next call sets maxResultError and throws or returns
		// null. With maxResults 0 this happens on the very first call.
		if (count > this.maxResults-1) {
			maxResultError = true;
			if (exceptionOnMaxResult)
				throw new Exception("Maxresult exceeded. To many rows returned."); 
			else
				return null;
		}
		
		//evaluer om row2 opfylder spatial filter
		if (targetGeoColumnIdx == -1) 
			targetGeoColumnIdx = row2.getMetadata().columnIndex(targetGeoColumnName);
		// The index is resolved once from the first target row and then reused.
		if (targetGeoColumnIdx == -1) 
			throw new Exception("Geometry column '" + this.targetGeoColumnName + "' missing in target-datasource");
		
		Geometry geo2 = (row2.column(targetGeoColumnIdx)).toGeometry();

		Geometry geo1 = null;
		// The selector is rescanned from its start for every target row.
		selectorIterator.reset();
	
		//check metadata match on and compile Predicate if changed
		if (selectPredicate != null 
				&& (this.targetRowMetadata == null 
				   || this.targetRowMetadata != row2.getMetadata())) {
			// Metadata is compared by reference, so a different metadata object with identical
			// columns still clears the predicate's cached value indexes.
			selectPredicate.clearValueIndex();
			this.targetRowMetadata = row2.getMetadata();
		}
		
		
		// 1-based position of the current selector row within this scan.
		int selectorCount = 0;
		while (!found && selectorIterator.hasNext()) {
			selectorCount++;
			
			Row row1 = (Row)selectorIterator.next();
			
			//familje kendskab brugt her
			if(selectorGeoColumnIdx==-1)
				selectorGeoColumnIdx = row1.getMetadata().columnIndex(this.selectorGeoColumnName);
			if(selectorGeoColumnIdx==-1) 
				throw new Exception("Geometry column '" + this.selectorGeoColumnName + "' missing in selector-datasource");
		
			// When the loop ends, geo1 holds the geometry of the matching selector row, or of the
			// last selector row scanned if none matched.
			geo1 = (row1.column(selectorGeoColumnIdx)).toGeometry();

			
			
			// Example: the first target row scans five selector rows, so all five are validated
			// and lastValidated becomes 5. A later target row that matches at position 3 validates
			// nothing. A row that scans to position 7 validates only positions 6 and 7.
			if (validateSelector && selectorCount > lastValidated ) {  //revaliderer kun hvis ændret
			    if (!geo1.isValid()) {
		    		IsValidOp  validOp = new IsValidOp(geo1);
		    		TopologyValidationError err = validOp.getValidationError();
		    		String txt =  err != null ? err.toString() : "";
	  				throw new Exception("Selector geometry is not valid. " + txt); 
			    }
			    
			    lastValidated = selectorCount;
		  	}

			// The target geometry is checked again for every selector row scanned. The error text
			// is empty when IsValidOp reports no error.
			if (validateTarget && !geo2.isValid()) {
				IsValidOp  validOp = new IsValidOp(geo2);
	    		TopologyValidationError err = validOp.getValidationError();
	    		String txt =  err != null ? err.toString() : "";
  				throw new Exception("Target geometry is not valid. " + txt); 
			}	
			
			
			// The predicate sees the target row under the name "target" and the selector row under
			// the name "selector". When inputRow is set, it is layered behind both through a
			// CascadingAdapter.
			if (this.selectPredicate != null) {
				NamespaceAdapter namespaceAdapter = new NamespaceAdapter();
				namespaceAdapter.addNamespace("target", new RowAdapter(row2, rowPosition));
				namespaceAdapter.addNamespace("selector", new RowAdapter(row1));
				
				ValueInterface valueInterface = null;
				if(inputRow != null) {
					valueInterface = new CascadingAdapter(namespaceAdapter, new RowAdapter(inputRow));
				} else {
					valueInterface = namespaceAdapter;
				}
				found = selectPredicate.evaluate(valueInterface);
					
			} else {
				found = SpatialFunctions.isRelated(geo1, geo2, selectMethod, intersectionMatrix,  inverse);
			}
			
		}
		

			
		if (found) {
		
			// Only matched rows count toward maxResults.
			count++;
			
			
			if (this.keepSelectorGeometry) {
				// The widened metadata is built from the first matched row and reused for every
				// later match.
				Row r = getResultRowMetadata(row2).createRow();
				r.copyValuesByColumnNames(row2);
				r.column(SELECTOR_GEOMETRY_COLUMNNAME).set(geo1);
				return r;
			}
			else {
				return row2;
		    }
		}
		// Reached when no selector row matched, including when the selector is empty.
		return null;		
	}
	
	/**
	 * The result is cached on the first call. selector_geo is composed onto the target metadata
	 * only when that column is not already present.
	 */
	private RowMetadata getResultRowMetadata(Row row2) {
		if (resultRM == null) {
			resultRM = row2.getMetadata();
			if (this.keepSelectorGeometry && !resultRM.columnExist(SELECTOR_GEOMETRY_COLUMNNAME)) {
				ColumnMetadata[] cm = {new ColumnMetadata(SELECTOR_GEOMETRY_COLUMNNAME, 9)};
				RowMetadata m = new RowMetadata("", cm);
				resultRM = RowMetadata.compose(resultRM,  m);
			}
		}
		return resultRM;
	}
	
	
	/**
	 * A non-blank intersectionMatrix, or any other method name, leaves both fields as they were
	 * given.
	 */
	private void setMatrix() {
	
		if (
				( 
				 this.intersectionMatrix ==  null
				 || this.intersectionMatrix.trim().length() == 0 									
				)
				&& selectMethodName != null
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




/**
 * True once a getModifiedRow call has hit maxResults; it stays true until reset.
 */
public boolean isMaxResultError() {
	return maxResultError;
}



public boolean isCloseSelectorIteratoronExit() {
	return closeSelectorIteratoronExit;
}



public void setCloseSelectorIteratoronExit(
		boolean closeSelectorIteratoronExit) {
	this.closeSelectorIteratoronExit = closeSelectorIteratoronExit;
}



/**
 * Selector validation is cached through lastValidated, while target validation repeats for every
 * selector row scanned.
 */
public void setValidateGeometry(boolean validateSelector, boolean validateTarget) {
	this.validateSelector = validateSelector;
	this.validateTarget = validateTarget;
}



/**
 * @return the inputRow
 */
public Row getInputRow() {
	return inputRow;
}


/**
 * @param inputRow the inputRow to set
 */
public void setInputRow(Row inputRow) {
	// Only read when the filter is a Predicate; its values sit behind the "target" and "selector"
	// namespaces.
	this.inputRow = inputRow;
}



}
