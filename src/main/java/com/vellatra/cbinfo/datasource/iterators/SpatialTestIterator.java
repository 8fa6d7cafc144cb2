/*
 * Filters the rows of a master spatial iterator. A row is kept when the geometry predicate named
 * by selectMethodName holds between its geometry and at least one slave geometry, or, with inverse
 * set, when it holds for none. Slave rows come either from a fixed slave iterator, cached so it
 * can be reset and reread for every master row, or from a slave datasource queried once per master
 * row with a bounding box around the master geometry. getModifiedRow runs the test and returns the
 * master row or null. close releases the slave iterator, the datasource connection and every
 * connection registered through addOwnedConnections.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.expression.GeometryFunctionInvoker;
import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Vector;

public class SpatialTestIterator extends AbstractReadAheadIterator 
{

    /**
     * In fixed-slave mode this is reset and reread for each master row. In datasource mode
     * getModifiedRow replaces it for each master row and closes it again afterwards.
     */
    private SpatialIterator iterator2 = null;
    private String selectMethodName = null;
    /**
     * A value of -1 means the column has not been resolved yet; the index is looked up from the
     * first row seen and reused for later rows.
     */
    private int geoColumnIdx1 = -1;
    private int geoColumnIdx2 = -1;
    private boolean inverse = false;
    /**
     * Used only when useValue is set, which only the value-taking constructors do; it is then
     * passed as the third argument to the geometry function.
     */
    private double value = 0.0;
    private boolean useValue = false;
    private GeometryFunctionInvoker functionInvoker = null;
    private Row readAheadRow = null;
    private Object slaveDatasourceContext = null;
    private Connection slavedatasourceConnection = null;
    private Command slaveDatasourceCommand = null;
    /**
     * Connections handed over through addOwnedConnections; close closes each one.
     */
    private Vector ownedConnections = new Vector();
    private ValueInterface defaultValues = null;
    public static final String SELECTOR_GEOMETRY_COLUMNNAME = "selector_geo";

/**
*
* @param iterator1 Master iterator
* @param iterator2 Slave iterator. The rows of the slave are cached if not already an iterator implementing CachingIterator
* @param inverse If true the inverse of the result is used. Ie. a within-selector will be a not-outside-selector
* @throws Exception
*/
public SpatialTestIterator(String selectMethodName, SpatialIterator iterator1, SpatialIterator iterator2, boolean inverse, long maxResults) throws Exception
    {
        super(iterator1, maxResults);
        
        // getModifiedRow resets and rereads the slave once per master row, which is why a slave
        // that is not a CachingIterator is wrapped in a RowCacheIterator.
        if (iterator2 != null && !(iterator2 instanceof CachingIterator))
            this.iterator2=new RowCacheIterator(iterator2);
        else
            this.iterator2 = iterator2;

        init(selectMethodName, inverse, maxResults);
    }

public SpatialTestIterator(String selectMethodName, SpatialIterator iterator1, SpatialIterator iterator2, double value, boolean inverse, long maxResults) throws Exception
{
  this(selectMethodName, iterator1, iterator2, inverse, maxResults);
  
  this.value = value;
  this.useValue = true;  
}

/**
 * Datasource mode leaves iterator2 null. The connection is opened here and kept until close, and
 * the "read-spatial" command is run on it per master row.
 */
public SpatialTestIterator(String selectMethodName, SpatialIterator baseIterator, Datasource slaveDatasource, boolean inverse, long maxResults) throws Exception
{
  super(baseIterator, maxResults);
  
  init(selectMethodName, inverse, maxResults);
  
  this.slaveDatasourceContext = slaveDatasource.getContext();
  this.slavedatasourceConnection = slaveDatasource.getEndpoint().createConnection();
  this.slaveDatasourceCommand = slaveDatasource.getCommand("read-spatial");
}

public SpatialTestIterator(String selectMethodName, SpatialIterator baseIterator, Datasource slaveDatasource, double value, boolean inverse, long maxResults) throws Exception
{
  this(selectMethodName, baseIterator, slaveDatasource, inverse, maxResults);

  this.value = value;
  this.useValue = true;  
}

public void setDefaultValues(ValueInterface defaultValues)
{
    this.defaultValues = defaultValues;
}

  
  
private void init(String selectMethodName, boolean inverse, long maxResults)
	{
        this.selectMethodName = selectMethodName;
	this.inverse = inverse;
	
        functionInvoker = new GeometryFunctionInvoker();
}
    
    protected void finalize () throws Throwable 
    {
        try
                {
                        close();
                }
                finally {super.finalize();}
    }
    
    /**
     * The slave is reset before the base iterator, so both start over together.
     */
    public void reset() throws Exception
	{
        if (iterator2 != null)
                iterator2.reset();
        super.reset();
	}
    public void close() throws Exception 
    {
    	// Each field is nulled after closing, so a second call, such as the one from finalize,
    	// skips the resources already released.
    	super.close();
        if (iterator2 != null)
        {
                iterator2.close();
                iterator2 = null;
    	}
        if (slavedatasourceConnection != null)
        {
          
          slavedatasourceConnection.close();
          slavedatasourceConnection = null;
        }
        
        // Each owned connection is closed and its slot cleared before the vector itself is emptied
        // and dropped.
        for (int i = 0; ownedConnections != null && i < ownedConnections.size(); i++)
        {
          Connection con = (Connection) ownedConnections.get(i);
          if (con != null)
            con.close();
          
          ownedConnections.set(i, null);
        }
        if (ownedConnections != null)
          ownedConnections.removeAllElements();
        ownedConnections = null;
        
        slaveDatasourceContext = null;
        slaveDatasourceCommand = null;
    }

    /**
     * Returns masterRow when the test passes and null when it fails. The slave loop stops at the
     * first slave geometry for which the function returns true.
     */
    public Row getModifiedRow(Row masterRow) throws Exception 
    {
    	boolean found = false;
        

        // The master geometry column is resolved from the first row and cached. If the base
        // reports no geometry column, "shape_wkt" is used.
        if (geoColumnIdx1 < 0)
        {
	    String geoColumn = super.getGeoColumn();

	    if (geoColumn == null)
		geoColumn = "shape_wkt";

            geoColumnIdx1 = masterRow.getMetadata().columnIndex(geoColumn);
            if (geoColumnIdx1 < 0)
                    throw new Exception("Geometrycolumn missing in datasource");
        }

        Geometry geo1 = masterRow.column(geoColumnIdx1).toGeometry();
        
        // A row with a null geometry skips the test and the inversion, so it is rejected even when
        // inverse is set.
        if (geo1 != null)
        {
            try
            {
                if (slavedatasourceConnection != null)
                {
                  // Each master row gets its own slave query, filtered by the buffered envelope of
                  // its geometry.
                  SpatialUtil su = new SpatialUtil();
                  
                  // Buffer is added to ensure possibly matches
                  Row bboxRow = (geo1 != null ? su.getBoundingBoxRow(su.addBuffer(geo1.getEnvelopeInternal(), 1.0)) : null);

                  // When defaults are set, the bounding-box values are looked up first and the
                  // defaults fill any names the box row lacks.
                  if (defaultValues != null)
                  {
                      CascadingAdapter ca = new CascadingAdapter(new RowAdapter(bboxRow), defaultValues);
                      
                      iterator2 = (SpatialIterator) slavedatasourceConnection.createIterator(slaveDatasourceCommand, slaveDatasourceContext, ValueInterfaceUtil.createRow(ca));
                  }
                  else
                      iterator2 = (SpatialIterator) slavedatasourceConnection.createIterator(slaveDatasourceCommand, slaveDatasourceContext, bboxRow);
                  
                  // The new iterator may lay out its columns differently, so the slave geometry
                  // index is resolved again from its first row.
                  geoColumnIdx2 = -1;
                }
              
                iterator2.reset();

                boolean stop = false;
                while (! stop && iterator2.hasNext())
                {
                    Row row2 = (Row) iterator2.next();
                    if (geoColumnIdx2 < 0)
                    {
                        geoColumnIdx2 = row2.getMetadata().columnIndex(iterator2.getGeoColumn());
                        if (geoColumnIdx2 < 0)
                            throw new Exception("Geometrycolumn missing in datasource");
                    }

                    Geometry geo2 = row2.column(geoColumnIdx2).toGeometry();

                    // With useValue set, the function receives value as an extra argument, for
                    // example a distance for a distance-type test.
                    if (useValue)
                        found = (geo1 != null && functionInvoker.invokeGetBoolean(selectMethodName, geo1, geo2, value));
                    else
                        found = (geo1 != null && functionInvoker.invokeGetBoolean(selectMethodName, geo1, geo2));

                    stop = found;
                }
            
                // With inverse set, zero slave rows or no matching slave keeps the row, and a
                // single match drops it.
                if (inverse)
                    found = ! found;
            }
            finally
            {
              // This closes only the per-row iterator from datasource mode; a fixed slave iterator
              // stays open for the next master row.
              if (slavedatasourceConnection != null && iterator2 != null)
              {
                iterator2.close();
                iterator2 = null;
              }
              
            }
        }
        
            if (!found)
        {
		masterRow = null;
            }
                
	return masterRow;
    }
    
    public void addOwnedConnections(Connection con)
    {
      this.ownedConnections.add(con);
    }
}
