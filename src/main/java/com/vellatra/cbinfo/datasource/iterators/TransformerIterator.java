/*
 * Wraps a spatial iterator and reprojects the geometry column of each row from one EPSG code to
 * another, using an EPSGTransform expression built once in the constructor. When either code is
 * missing or both codes are equal, rows pass through unchanged. reset, close, hasNext and
 * getGeoColumn delegate to the wrapped iterator.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

public class TransformerIterator implements SpatialIterator
{
    private SpatialIterator masterIterator = null;
    private GeometryExpression transformerExpr = null;
    private DatasourceResolver datasourceResolver = null;
    private String geoColumn = null;
    private boolean noTransform = false;
        
    public TransformerIterator(SpatialIterator masterIterator, String fromEPSG, String toEPSG) throws Exception
    {
        this.masterIterator = masterIterator;
        this.geoColumn = masterIterator.getGeoColumn();
        
        // A prefixed code keeps only the part after the colon. For example, "EPSG:4326" becomes
        // "4326", which then equals a plain "4326", ignoring case, and so turns transformation
        // off.
        if (fromEPSG != null && fromEPSG.indexOf(":") >= 0)
          fromEPSG = fromEPSG.split(":")[1];
        
        if (toEPSG != null && toEPSG.indexOf(":") >= 0)
          toEPSG = toEPSG.split(":")[1];
        
        noTransform = ((fromEPSG == null || toEPSG == null) || fromEPSG.equalsIgnoreCase(toEPSG));
        
        if (!noTransform)
        {
            // The geometry argument is the wrapped iterator's geometry column name, so the
            // expression reads that column from each row it is evaluated on.
            String expr = "EPSGTransform(" + masterIterator.getGeoColumn() + ",'" + fromEPSG + "','" + toEPSG + "')";

            transformerExpr = new GeometryExpression(expr);
        }
    }
    
    protected void finalize () throws Throwable 
    {
        try
        {
            close();
        }
        finally {super.finalize();}
    }
    
    public void reset() throws Exception
    {
        masterIterator.reset();
    }
    
    /**
     * masterIterator is nulled so that the later call from finalize does nothing.
     */
    public void close() throws Exception 
    {
        if (masterIterator != null)
        {
            masterIterator.close();
            masterIterator = null;
        }
    }


    public String getGeoColumn()
    {
      return masterIterator.getGeoColumn();
    }
    
    public boolean hasNext() throws Exception
    {
        return masterIterator.hasNext();
    }

    public Object next() throws Exception
    {
        Row r = (Row) masterIterator.next();
        
        if (noTransform)
            return r;
        else if (geoColumn != null && r.columnExists(geoColumn))
        {
            // Rows whose geometry is null or indicated null are returned without evaluating the
            // transform.
            if (r.column(geoColumn).isNull() || r.column(geoColumn).isIndicatedNull())
                return r;
            else
            {
                // The transformed geometry is written into the row returned by copy() rather than
                // into r.
                Geometry g2 = transformerExpr.evaluate(r);

                Row r2 = (Row) r.copy();
                r2.column(getGeoColumn()).set(g2);

                return r2;
            }
        }
        else
            return r;
    }
}
