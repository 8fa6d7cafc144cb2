/*
 * Yields a one-row, one-column spatial iterator whose geometry is WKT text produced by an
 * expression read from the XML node. The constructor compiles the expression and prepares the
 * metadata once, and getIterator evaluates the expression per call.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Node;

public class WktInput extends Input{
    private static final String GEOMETRYCOLUMN="geometrycolumn";
    private static final String GEOMETRY_COLUMN="shape_wkt";
    private RowMetadata wktRowMetadata=null;
    private StringExpression expr=null;
    private String geoColumn=null;
    public WktInput(Node xmlConfig) throws Exception{
        String wktExpression=XMLTools2.getNodeValue(xmlConfig);
        
        // Only a missing node value is rejected; an empty expression is accepted here.
        if (wktExpression==null) throw new Exception("WKT epression missing");

        geoColumn=XMLTools2.getAttribute(xmlConfig,GEOMETRYCOLUMN);
        
        // A blank or missing geometrycolumn attribute falls back to shape_wkt, and that name is
        // used both for the metadata and for the iterator.
        if (geoColumn==null||geoColumn.trim().equals("")) {
            geoColumn=GEOMETRY_COLUMN;
        }
        expr=new StringExpression(wktExpression);

        // prepare the RowMetadata with a single geometry column
        wktRowMetadata=new RowMetadata("",1);
        wktRowMetadata.set(0,new ColumnMetadata(geoColumn,9));
    }


    public Iterator getIterator(Row inputRow,DatasourceManager dm) throws Exception{
        String wkt=null;
        // With a row, the expression can use the row's columns through the RowAdapter; without
        // one, it is evaluated on its own.
        if (inputRow!=null) {
            wkt=expr.evaluate(new RowAdapter(inputRow));
        }else {
            wkt=expr.evaluate();
        }
        // A fresh list is built on every call, so iterators from earlier rows are not affected by
        // later evaluations.
        RowList wktRowList=wktRowMetadata.createRowList();
        wktRowList.createRow().column(geoColumn).set(wkt);
        
        return new MEMSpatialIterator(wktRowList,geoColumn,true);
    }
    
    /**
     * The geometry column name is kept; only the metadata and the expression are released.
     */
    public void remove() throws Exception{
        wktRowMetadata=null;
        expr=null;
    }
}
