/*
 * Builds a spatial search from an XML element with three children: options, selector and target.
 * The constructor reads method, matrix, maxresult and inverse from options, and it creates a
 * Selector and a target Input. For each input row, getIterator opens the selector's iterator and
 * derives a bounding box from it. It writes that box into the row, opens the target with the
 * updated row, and combines both iterators in a SpatialSearchMultiIterator. remove releases the
 * target first, then the selector.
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
    private NumExpression distanceExpr=null;

    public SpatialQueryInput(Node xmlConfig) throws Exception{
        Node optionsNode=XMLTools2.getNode(xmlConfig,OPTIONS);
        Node selectorNode=XMLTools2.getNode(xmlConfig,SELECTOR);
        Node targetNode=XMLTools2.getNode(xmlConfig,TARGET);

        selectMethod=XMLTools2.getAttribute(optionsNode, STRING);
        expectedIntersectionMatrix=XMLTools2.getAttribute(optionsNode,MATRIX);

        String maxresultsStr=XMLTools2.getAttribute(optionsNode,ATTRIBUTE_NAME);
        String inverseStr=XMLTools2.getAttribute(optionsNode,INVERSE);

        // Only the value "true", after trimming and ignoring case, turns inversion on; a missing
        // attribute or any other text leaves it false.
        inverse=inverseStr!=null&&inverseStr.trim().equalsIgnoreCase(TRUE);

        // A missing or blank maxresult means no limit (Integer.MAX_VALUE). Otherwise parseInt gets
        // the untrimmed text, so "10" gives 10 but " 10" throws NumberFormatException and the
        // constructor fails.
        if (maxresultsStr==null||maxresultsStr.trim().equalsIgnoreCase("")) {
            maxResults=Integer.MAX_VALUE;
        }else {
            maxResults=Integer.parseInt(maxresultsStr);
        }

        // try to look for distance element
        String distanceStr=XMLTools2.getNodeValue(xmlConfig,DISTANCE);
        // A distance element is parsed into an expression here, but getIterator rejects any
        // configuration that has one.
        if (distanceStr!=null&&!distanceStr.equals("")) {
            distanceExpr=new NumExpression(distanceStr);
        }

        selector=new Selector(selectorNode);
        target=Input.create(targetNode);
    }

    protected void finalize() throws Throwable{
        try{this.remove();}finally{super.finalize();}
    }
    public Iterator getIterator(Row inputRow,DatasourceManager dm) throws Exception{
        SpatialUtil spatialUtil=new SpatialUtil();
        // The selector iterator is opened before the try, so every failure after this point
        // reaches the catch that closes it.
        SpatialIterator selectorIterator=(SpatialIterator)selector.getIterator(inputRow,dm);
        try {

        double distance=0;

        if (distanceExpr!=null) {
            throw new Exception("Distance not supported yet in this place");
        }

        // Distance stays 0 because a configured distance has already caused an exception, so the
        // box covers only the selector geometries.
        Envelope bbox=spatialUtil.getBoundingBox(selectorIterator,distance);
        // The target iterator below is created from this updated row, so the row it receives
        // carries the selector's bounding box.
        inputRow=spatialUtil.addBoundingBoxToRow(inputRow,bbox);

        SpatialSearchMultiIterator iter=new SpatialSearchMultiIterator(selectorIterator,target.getIterator(inputRow,dm),selectMethod,expectedIntersectionMatrix,inverse,maxResults,false);
        iter.setInputRow(inputRow);
        // Closing the selector iterator becomes the job of the returned iterator, which is why the
        // catch closes it only when building fails.
        iter.setCloseSelectorIteratoronExit(true);
        return iter;
        } catch (Exception e) {
            try {selectorIterator.close();} catch (Exception ignore) {}
            throw e;
        }
    }

    public void remove() throws Exception{
        if (target!=null) {
            target.remove();
            target=null;
        }
        if (selector!=null) {
            selector.remove();
            selector=null;
        }
        selectMethod=null;
        expectedIntersectionMatrix=null;
        distanceExpr=null;
    }
}
