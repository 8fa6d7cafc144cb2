/*
 * Builds a two-stage spatial query in which a selector input yields geometries and a target input
 * is searched against them. The constructor reads the options, selector and target child elements
 * and builds the target through Input.create, so a target may itself be another nested spatial
 * query. getIterator runs the selector, adds its bounding box to the row passed to the target, and
 * joins both iterators in a SpatialSearchMultiIterator. remove tears down the target and the
 * selector, and finalize calls it.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialSearchMultiIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;

import org.w3c.dom.Node;

/** Reference a querysource and use its result to form input data to spatial queries
 */
public class SpatialQueryInput extends Input {
	private static final String DISTANCE = "distance";
	private static final String TRUE = "true";
	private static final String INVERSE = "inverse";
	private static final String ATTRIBUTE_NAME = "maxresult";
	private static final String MATRIX = "matrix";
	private static final String STRING = "method";
	private static final String TARGET = "target";
	private static final String SELECTOR = "selector";
	private static final String OPTIONS = "options";
	private Selector selector=null;
	private Input target=null;
	private String selectMethod=null;
	private String expectedIntersectionMatrix=null;
	private int maxResults=-1;
	private boolean inverse=false;
	private NumExpression distanceExpr = null;
	
	
	/* SpatialQueryInput
	 * @param xmlConfig
	 * @throws Exception
	 */
	public SpatialQueryInput(Node xmlConfig) throws Exception {
		/* Search for needed elements */
		Node optionsNode = XMLTools2.getNode(xmlConfig, OPTIONS);
		Node selectorNode = XMLTools2.getNode(xmlConfig, SELECTOR);
		Node targetNode = XMLTools2.getNode(xmlConfig, TARGET);
		
		/* Get definition of options */
		selectMethod = XMLTools2.getAttribute(optionsNode, STRING);
		expectedIntersectionMatrix = XMLTools2.getAttribute(optionsNode, MATRIX);
		String maxresultsStr = XMLTools2.getAttribute(optionsNode, ATTRIBUTE_NAME);
		String inverseStr = XMLTools2.getAttribute(optionsNode, INVERSE);
		// Any value other than true, ignoring case and surrounding spaces, leaves inverse off.
		inverse = (inverseStr!=null && inverseStr.trim().equalsIgnoreCase(TRUE));
		// A missing or blank maxresult means no cap; a non-numeric value makes parseInt throw, and
		// construction fails.
		if(maxresultsStr!=null && !maxresultsStr.trim().equalsIgnoreCase("")) {
			maxResults=Integer.parseInt(maxresultsStr);
		}
		else {
			maxResults=Integer.MAX_VALUE;
		}		
		
		/* Get specifics for distance */
		String distanceStr = XMLTools2.getNodeValue(xmlConfig, DISTANCE);
		// A distance element is only parsed here; getIterator refuses to run whenever one was
		// given.
		if(distanceStr!=null && !distanceStr.equals(""))
			distanceExpr = new NumExpression(distanceStr);

		selector =  new Selector(selectorNode); 
		// The target is built from the target element's own attributes only, with none of the
		// defaults a TargetSet would pass.
		target = Input.create(targetNode);
	}

	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		try {
			remove();
		} finally {
			super.finalize();
		}
	}
	
	public Iterator getIterator(Row inputRow, DatasourceManager dm) throws Exception {
		if(distanceExpr!=null) throw new Exception("Distance not supported yet in this place");
		/* Get iterator for selector */
		SpatialUtil spatialUtil = new SpatialUtil();
		SpatialIterator selectorIterator = (SpatialIterator)selector.getIterator(inputRow, dm);
		try {
		
		// With distance fixed at zero, the bounding box is the plain extent of the selector
		// geometries. That box is written into the row before the target iterator is created, so
		// the target query can use it.
		double distance = 0; 

		/* Get BBOX extent */
		Envelope bbox = spatialUtil.getBoundingBox(selectorIterator, distance);

		/* Add extent to inputrow */
		inputRow = spatialUtil.addBoundingBoxToRow(inputRow, bbox, selector.getSrs(dm), target.getSrs(dm));
		
		/* Create target iterator */
		SpatialSearchMultiIterator iter = new SpatialSearchMultiIterator(selectorIterator, target.getIterator(inputRow, dm), 
				selectMethod, expectedIntersectionMatrix, inverse, getBuffer(), maxResults, false, false);
		iter.setInputRow(inputRow);
		// Hands ownership of the selector iterator to the combined iterator; from here on the
		// caller closes only the returned iterator.
		iter.setCloseSelectorIteratoronExit(true);
		return iter;
		}
		catch(Exception e) {
			// Until ownership passes, any failure, including one from the target's getIterator,
			// must close the selector iterator here.
			try {selectorIterator.close();} catch(Exception ignore) {}
			throw e;
		}
	}




	


	

	/**
	 * Releases the target first, then the selector. Each reference is cleared, so a second call,
	 * such as the one from finalize, does nothing more.
	 */
	public void remove() throws Exception {
		if(target!=null) {
			target.remove();
			target=null;			
		}
		if(selector!=null) {
			selector.remove();
			selector=null;			
		}
		selectMethod=null;
		expectedIntersectionMatrix=null;
		distanceExpr=null;
	}

}
