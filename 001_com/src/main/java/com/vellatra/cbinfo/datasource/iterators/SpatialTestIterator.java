/*
 * Keeps master rows from the base iterator according to whether a named GeometryFunctionInvoker
 * test holds between the master geometry and the rows of a second spatial source. The second
 * source is either a fixed iterator, reset and rescanned for every master row, or a slave
 * Datasource. In the slave case, a fresh iterator is created per master row from its
 * "read-spatial" command, using a bounding-box row built from the master geometry, and closed
 * after that row. When not inverse, a master row is kept if at least one second-source row passes
 * the test. When inverse, it is kept if at least one row fails the test or the second source is
 * empty. close releases the second iterator, the slave connection and any connections added
 * through addOwnedConnections.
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

public class SpatialTestIterator extends AbstractReadAheadIterator {
	
	private SpatialIterator iterator2 = null; 
	private String selectMethodName  = null;

	/**
	 * Each index is resolved from the first row of its side and then reused for every later row.
	 */
	private int geoColumnIdx1 = -1;
	private int geoColumnIdx2 = -1;
	
	private boolean inverse = false;
	
	private double value = 0;
	/**
	 * When set, value is passed as an extra argument to the geometry function.
	 */
	private boolean useValue = false;
	
	private GeometryFunctionInvoker functionInvoker = null;
	
	private Row readAheadRow = null;

	private ValueInterface defaultValues = null;

	
	private Object slaveDatasourceContext = null;
	private Connection slavedatasourceConnection = null;
	private Command slaveDatasourceCommand = null;	
	
	private Vector ownedConnections = new Vector();
	public static final String SELECTOR_GEOMETRY_COLUMNNAME = "selector_geo";
	
	public SpatialTestIterator(String selectMethodName, SpatialIterator iterator1, SpatialIterator iterator2, boolean inverse, long maxResults) throws Exception {
		super(iterator1, maxResults);
	
	
		// Because the second iterator is reset and read again for every master row, any iterator
		// that is not already a CachingIterator is wrapped in a RowCacheIterator.
		if(iterator2 != null && !(iterator2 instanceof CachingIterator))
			this.iterator2 = new RowCacheIterator(iterator2);
		else
			this.iterator2 = iterator2;
		
		
		init(selectMethodName, inverse, maxResults);
		
	}
	
	public SpatialTestIterator(String selectMethodName, SpatialIterator iterator1, SpatialIterator iterator2, double value, boolean inverse, long maxResults) throws Exception {
		this(selectMethodName, iterator1, iterator2, inverse, maxResults);
		this.value = value;
		this.useValue = true;
	}

	/**
	 * In this mode iterator2 stays null until getModifiedRow creates one per master row. The
	 * connection opened here is closed in close.
	 */
	public SpatialTestIterator(String selectMethodName, SpatialIterator baseIterator, Datasource slaveDatasource, boolean inverse, long maxResults) throws Exception {
		super(baseIterator, maxResults);
				
		init(selectMethodName, inverse, maxResults);

		slaveDatasourceContext = slaveDatasource.getContext();
		slavedatasourceConnection = slaveDatasource.getEndpoint().createConnection();
		slaveDatasourceCommand = slaveDatasource.getCommand("read-spatial");
		
	}
	
	
	public SpatialTestIterator(String selectMethodName, SpatialIterator baseIterator, Datasource slaveDatasource, double value, boolean inverse, long maxResults) throws Exception {
		this(selectMethodName, baseIterator, slaveDatasource, inverse, maxResults);
		this.value = value;
		this.useValue = true;
	}
	
	
	public void setDefaultValues(ValueInterface defaultValues) {
		this.defaultValues = defaultValues;
	}
	
	private void init(String selectMethodName, boolean inverse, long maxResults) {
		this.selectMethodName = selectMethodName;
		this.inverse = inverse;
		functionInvoker = new GeometryFunctionInvoker();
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
	 * In slave mode iterator2 is null between calls, so only a fixed second iterator is reset
	 * here.
	 */
	public void reset()  throws Exception {
		if(iterator2 != null) 
			iterator2.reset();
		super.reset();
	}
	
	public void close() throws Exception {
		super.close();
		
		if(iterator2 != null) {
			iterator2.close();
			iterator2 = null;
		}
		
		if(slavedatasourceConnection != null) {
			slavedatasourceConnection.close();
			slavedatasourceConnection = null;
		}
		
		// Each registered connection is closed, and the vector is then emptied and dropped.
		for(int i=0; ownedConnections != null && i < ownedConnections.size(); i++) {
			Connection con = (Connection)ownedConnections.get(i);
			if (con != null)
				con.close();
			ownedConnections.setElementAt(null, i);
		}
		if (ownedConnections != null)
			ownedConnections.removeAllElements();
		ownedConnections = null;
		
		slaveDatasourceContext = null;
		slaveDatasourceCommand = null;

	}
		
	
	/**
	 * Returns masterRow if the test outcome keeps it and null otherwise. The function is called
	 * with the master geometry first and the second-source geometry second.
	 */
	public Row getModifiedRow(Row masterRow) throws Exception {
		
		boolean found = false;

		
		//evaluer om masterRow opfylder spatial filter
		if (geoColumnIdx1 < 0) {
			// The column name comes from the superclass getGeoColumn.
			geoColumnIdx1 = masterRow.getMetadata().columnIndex(super.getGeoColumn());
			if (geoColumnIdx1 < 0) throw new Exception("Geometrycolumn missing in datasource");
		}
		
		Geometry geo1 = masterRow.column(geoColumnIdx1).toGeometry();


		
		//Retursrækken findes vha. iterator2, som skal type søges
		
		try {
		
			if (slavedatasourceConnection != null) {
				SpatialUtil su = new SpatialUtil();
				// The query parameters are the master envelope passed through addBuffer with 1.0,
				// then turned into a bounding-box row.
				Row bboxRow = su.getBoundingBoxRow(su.addBuffer(geo1.getEnvelopeInternal(), 1.0));
				
				if (defaultValues != null) {
					// Any defaultValues are layered behind the bounding-box values, and the
					// combined row is passed to createIterator.
					CascadingAdapter ca = new CascadingAdapter(new RowAdapter(bboxRow), defaultValues);
					iterator2 = (SpatialIterator)slavedatasourceConnection.createIterator(slaveDatasourceCommand, this.slaveDatasourceContext, ValueInterfaceUtil.createRow(ca));
				}
				else {
					iterator2 = (SpatialIterator)slavedatasourceConnection.createIterator(slaveDatasourceCommand, this.slaveDatasourceContext, bboxRow);
				}
				
			}

			boolean stop = false;
			iterator2.reset();
			while (!stop && iterator2.hasNext()) {
			
				Row row2 = (Row)iterator2.next();
				
				//familje kendskab brugt her
				if(geoColumnIdx2 <0) {
					geoColumnIdx2 = row2.getMetadata().columnIndex(iterator2.getGeoColumn());
					
					if(geoColumnIdx2 < 0) 
						throw new Exception("Geometrycolumn missing in datasource");
				}
				
				Geometry geo2 = row2.column(geoColumnIdx2).toGeometry();
		
				
				if (useValue)
					found = functionInvoker.invokeGetBoolean(this.selectMethodName, geo1, geo2, this.value);
				else
					found = functionInvoker.invokeGetBoolean(this.selectMethodName, geo1, geo2);

				
				// The scan stops at the first pass when not inverse, or at the first fail when
				// inverse.
				if(inverse)
					stop = !found;
				else
					stop = found;
			}
			// Inverse trace: if any row fails, the loop exits with found false and the flip keeps
			// the row. If every row passes, found stays true and the flip drops the row. If there
			// are no rows, found starts false and the flip keeps the row.
			if(inverse)
				found = !found;
			
			
		}
		finally {
			// A per-row slave iterator is closed even when the scan throws. A fixed iterator2 is
			// left open for the next master row.
			if(slavedatasourceConnection != null && iterator2 != null) {
				iterator2.close();
				iterator2 = null;
			}
		}
			
		if(!found)
			masterRow = null;
		
		return masterRow;		
	}
	
	
	/**
	 * Added connections are closed when this iterator is closed.
	 */
	public void addOwnedConnections(Connection con) {
		ownedConnections.add(con);
	}
}
