/*
 * Keeps the rows of a target iterator that relate spatially to at least one row of a selector
 * iterator, as a read-ahead iterator subclass whose getModifiedRow decides for each target row.
 * For each target row, the selector iterator is reset and scanned until a match is found. A match
 * comes either from a spatial filter method in SpatialFunctions, with an optional relate matrix,
 * inverse flag and target buffer, or from a predicate expression over the target and selector
 * rows. Matches are counted against maxResults, and a kept row can carry the matching selector
 * geometry in an extra column. Column indexes, predicate state and result metadata are cached
 * across calls.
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
  
  /**
   * Rescanned from its start for every target row, so it must support reset().
   */
  private SpatialIterator selectorIterator = null;
  private String selectorGeoColumnName = null;
  private String targetGeoColumnName = null;
  private RowMetadata targetRowMetadata = null;
  private String selectMethodName = null;
  private Method selectMethod = null;
  private Predicate selectPredicate = null;
  /**
   * Looked up on the first row and reused, so every later row is expected to share that column
   * layout.
   */
  private int selectorGeoColumnIdx = -1;
  private int targetGeoColumnIdx = -1;
  private String intersectionMatrix = null;
  private boolean inverse = false;
  private double buffer = 0d;
  private long maxResults = -1;
  private boolean keepSelectorGeometry = true;
  private boolean exceptionOnMaxResult = false; 
  /**
   * Number of target rows returned since construction or the last reset().
   */
  private long count = 0;
  private boolean maxResultError = false;
  private RowMetadata resultRM = null;
  private boolean closeSelectorIteratoronExit = false;
  private boolean validateSelector = false;
  private boolean validateTarget = false;
  /**
   * Highest selector position already validated, so each selector row is checked once rather than
   * once per target row.
   */
  private int lastValidated = 0;
  private Row inputRow = null;
  
  public static final String SELECTOR_GEOMETRY_COLUMNNAME = "selector_geo";

  
  /**
   * Both iterators must be spatial so their geo column names can be read here.
   */
  public SpatialSearchMultiIterator(Iterator selectorIterator, Iterator targetIterator,
	String selectMethodName, String expectedIntersectionMatrix, boolean inverse, double buffer,
	long maxResults, boolean exceptionOnMaxResult, boolean keepSelectorGeometry) throws Exception {
	  
	super(targetIterator, maxResults);

	// Check Spatial capabilities
	if (!(selectorIterator instanceof SpatialIterator)) {
	  throw new Exception("Spatial functions not supported on the search datasource");
	} else if (!(targetIterator instanceof SpatialIterator)) {
      throw new Exception("Spatial functions not supported on the target datasource");
	} 
    
	this.selectorIterator = (SpatialIterator) selectorIterator;
    this.selectorGeoColumnName = ((SpatialIterator) selectorIterator).getGeoColumn();
    this.targetGeoColumnName = ((SpatialIterator) targetIterator).getGeoColumn();
    this.intersectionMatrix = expectedIntersectionMatrix;
    this.selectMethodName = selectMethodName;
    this.inverse = inverse;
    this.buffer = buffer;
    this.maxResults = maxResults;
    this.keepSelectorGeometry = keepSelectorGeometry;
    this.exceptionOnMaxResult = exceptionOnMaxResult;
	  
	// Without a matrix, map the common-interior-point method name to a relate pattern.
	setMatrix();
	  
	// Use a spatial filter method of that name, otherwise treat the name as a predicate expression
	try{
      // Runs after setMatrix, so the common-interior-point name has already become "relate" when
      // it is looked up; a name with no filter method falls into the catch and is parsed as a
      // predicate expression.
      selectMethod = SpatialFunctions.getFilterMethod(this.selectMethodName);
	}catch(Exception e){
	  selectPredicate = new Predicate(this.selectMethodName);
	}

  }
  
 

  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  /**
   * Restarts the selector scan, the read-ahead base, the result count, the limit flag and the
   * validation progress together.
   */
  public void reset() throws Exception{
	selectorIterator.reset();
    super.reset();
	count = 0;
	maxResultError = false;
	lastValidated = 0;
  }
  
  /**
   * The selector is closed only when closeSelectorIteratoronExit was set; otherwise the reference
   * is just dropped and its owner closes it.
   */
  public void close() throws Exception {
	super.close();
	
	// Close query-side iterator
	if (closeSelectorIteratoronExit && selectorIterator != null) {
	  selectorIterator.close();	
	  selectorIterator = null;
    }
	
	selectorIterator = null;
	resultRM = null;
	selectorGeoColumnName = null;
	targetGeoColumnName = null;
	targetRowMetadata = null;
	selectMethodName = null;
	selectMethod = null;
	selectPredicate = null;
	intersectionMatrix = null;
  }

 
  
  protected Row getModifiedRow(Row targetRow) throws Exception {
    return getModifiedRow(targetRow, -1);
  }
  
  
  protected Row getModifiedRow(Row targetRow, long rowPosition) throws Exception {
	// With maxResults 2, rows are accepted while count is 0 or 1; at count 2 the test 2 > 1 holds,
	// so the limit flag is set and the call throws or returns null.
	if (count > maxResults-1) {	
      maxResultError = true;	
	  if (exceptionOnMaxResult) {
		throw new Exception("Maxresult exceeded. To many rows returned.");
	  } else {
		return null;
	  }
	}
	
	boolean found = false;
    
	// Find spatial column in target row
    if (targetGeoColumnIdx == -1) {	
	  targetGeoColumnIdx = targetRow.getMetadata().columnIndex(targetGeoColumnName);
    }
    if (targetGeoColumnIdx == -1) {
      throw new Exception("Geometry column '" + targetGeoColumnName + "' missing in target-datasource");
    }

    Geometry targetGeo = targetRow.column(targetGeoColumnIdx).toGeometry();
	  
	Geometry selectorGeo = null;
	// Every target row restarts the selector scan from its first row.
	selectorIterator.reset();

	
	if (selectPredicate != null) {
	  // The predicate's cached value index belongs to one row layout, so it is cleared whenever
	  // the target metadata object changes.
	  if (targetRowMetadata == null || targetRowMetadata != targetRow.getMetadata()) {
	    selectPredicate.clearValueIndex();
	    targetRowMetadata = targetRow.getMetadata();
	  }
	}
	
	int selectorCount = 0;
	
	while (!found && selectorIterator.hasNext()) {
	  selectorCount++;
	
	  Row selectorRow = (Row) selectorIterator.next();
	   
	  // Find spatial column in search row
	  if (selectorGeoColumnIdx == -1) {	  
        selectorGeoColumnIdx = selectorRow.getMetadata().columnIndex(selectorGeoColumnName);
      }	 
      if (selectorGeoColumnIdx == -1) {
        throw new Exception("Geometry column '" + selectorGeoColumnName + 
			"' missing in selector-datasource");
      }
	  
      // Get selector geometry column
	  selectorGeo = selectorRow.column(selectorGeoColumnIdx).toGeometry();	 
	  
	  // Validate geometries?
	  if (validateSelector && selectorCount > lastValidated) {
	    if (!selectorGeo.isValid()) {
	      IsValidOp validOp = new IsValidOp(selectorGeo);
	      TopologyValidationError err = validOp.getValidationError();
	     
		  // The message carries the JTS topology error text when one is available.
		  String txt = (err != null) ? err.toString() : "";
		  throw new Exception("Selector geometry is not valid. " + txt);
	    }
	    // Recording the position lets later target rows skip the check for this selector row until
	    // reset().
	    lastValidated = selectorCount;
	  }
	  // While this flag is set, the target geometry is checked again for each selector row
	  // scanned.
	  if (validateTarget && !targetGeo.isValid()) {
	    IsValidOp validOp = new IsValidOp(targetGeo);
	    TopologyValidationError err = validOp.getValidationError();
	    String txt = (err != null) ? err.toString() : "";
		throw new Exception("Target geometry is not valid. " + txt);
	  }
	  
	  // Test if the predicate is true or if we use a matrix then use the spatial test.
	  if (selectPredicate != null) {	
		// Put the rows into the predicate-namespace
		NamespaceAdapter namespaceAdapter = new NamespaceAdapter();
		// Expressions reach the columns through the "target" and "selector" namespaces; the target
		// adapter also carries the row position.
		namespaceAdapter.addNamespace("target", new RowAdapter(targetRow, rowPosition) );
		namespaceAdapter.addNamespace("selector", new RowAdapter(selectorRow) );
		  
		ValueInterface valueInterface = null;
		
		if (inputRow != null) {
		  // An input row set with setInputRow adds its values next to those namespaces.
		  valueInterface = new CascadingAdapter(namespaceAdapter, new RowAdapter(inputRow));
		} else {
		  valueInterface = namespaceAdapter;
		}
		
		// Test if the spatial predicate is true
		found = selectPredicate.evaluate(valueInterface);
	  } else {
		  
		  Geometry tg = targetGeo;
		  // A non-zero buffer widens only a clone of the target geometry; the selector geometry is
		  // never buffered.
		  if (buffer != 0) {
		    tg = (Geometry) targetGeo.clone();
			tg = tg.buffer(buffer);
		  }
		  found = SpatialFunctions.isRelated(selectorGeo, tg, selectMethod, intersectionMatrix, inverse);
	  }
	}

	// Return the row
    if (found) {
	  count++;
	  if (keepSelectorGeometry) {
	    // The result is a new row in the extended layout, with values copied by column name and
	    // selector_geo set to the first selector geometry that matched.
	    Row r = getResultRowMetadata(targetRow).createRow();
	    r.copyValuesByColumnNames(targetRow);
		
		r.column(SELECTOR_GEOMETRY_COLUMNNAME).set(selectorGeo);	
		return r;
		  
	  } else {
		return targetRow;
	  }
	} else {
	  return null;
	}	
  }
  
  /**
   * Built once from the first matching target row; the one-column selector_geo metadata is
   * composed onto it only when that column is not already present.
   */
  private RowMetadata getResultRowMetadata(Row targetRow) {
	if (resultRM == null) {
      resultRM = targetRow.getMetadata();
	  
	  if (keepSelectorGeometry && !resultRM.columnExist(SELECTOR_GEOMETRY_COLUMNNAME)) {
		 
		 // Create metadata with one column.
		 ColumnMetadata[] cm = new ColumnMetadata[1];
         cm[0] = new ColumnMetadata(SELECTOR_GEOMETRY_COLUMNNAME, 9);
	     RowMetadata m = new RowMetadata("", cm);
		  
	     // Combine the metadata.
		 resultRM = RowMetadata.compose(resultRM, m);
	  }
	  
	}
	return resultRM;
  }
  
 
   
  /**
   * Applies only when no matrix was given; "T********" is the DE-9IM pattern requiring the
   * interiors of both geometries to intersect, tested through the relate method.
   */
  private void setMatrix() {
    if ((intersectionMatrix == null || intersectionMatrix.trim().length() == 0)
         && selectMethodName != null) {
       if (selectMethodName.equalsIgnoreCase("common_interior_point") || selectMethodName.equalsIgnoreCase("common-interior-point")) {
        selectMethodName = "relate";
        intersectionMatrix = "T********";
      }
    }
  }
  
  
  /**
   * Set once the result limit was reached, whether or not an exception was thrown.
   */
  public boolean isMaxResultError() {
	return maxResultError;
  } 
  
  public boolean isCloseSelectorIteratoronExit() {
	return closeSelectorIteratoronExit;
  }

  public void setCloseSelectorIteratoronExit(boolean closeSelectorIteratoronExit) {
    this.closeSelectorIteratoronExit = closeSelectorIteratoronExit;
  }
  
  /**
   * Selector and target checks are switched separately, and a geometry that fails makes
   * getModifiedRow throw.
   */
  public void setValidateGeometry(boolean validateSelector, boolean validateTarget) {
	this.validateSelector = validateSelector;
	this.validateTarget = validateTarget;
  }
  
  public Row getInputRow() {
	return inputRow;
  }
  
  public void setInputRow(Row inputRow) {
	this.inputRow = inputRow;
  }  
}
