/*
 * Lists the endpoints of the global datasource manager as rows named "endpoint" with name, display
 * name, type name, config file name and log columns. Every field except the name is fetched from
 * the manager by endpoint name. Unlike DatasourceIterator, the filter is evaluated against the
 * finished row, so it can test any of the five columns. Rows are read one ahead: readNext fills
 * nextRow from the constructor, reset and next, and hasNext just checks that field.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Iterator;

public class EndpointsIterator implements SpatialIterator
{
	private RowMetadata rm                     = null;
	private Predicate filter                   = null;
	private static final String CONFIGFILENAME = "configfilename";
	private static final String LOG            = "log";
	private static final String ENDPOINTTYPE   = "endpointtype";
	private static final String DISPLAYNAME    = "displayname";
	private static final String NAME           = "name";
	private Iterator iter                      = null;
	private Row nextRow                        = null;

	public EndpointsIterator(String filter) throws Exception
	{
		if (filter == null)
		{
			filter = "true";
		}

		this.filter = new Predicate(filter);

		this.rm = new RowMetadata(0);
		this.rm.add(new ColumnMetadata(NAME, 5));
		this.rm.add(new ColumnMetadata(DISPLAYNAME, 5));
		this.rm.add(new ColumnMetadata(ENDPOINTTYPE, 5));
		this.rm.add(new ColumnMetadata(CONFIGFILENAME, 5));
		this.rm.add(new ColumnMetadata(LOG, 5));
		
		this.iter = GlobalRessources.getInstance().getDatasourceManager().createEndpointIterator();		
		readNext();
	}	

	protected void finalize() throws Throwable 
	{	
		close();
	}

	public void reset() throws Exception
	{
		this.nextRow = null;
		this.iter = GlobalRessources.getInstance().getDatasourceManager().createEndpointIterator();
		readNext();
	}

	public void close() throws Exception
	{
		if (iter != null)
		{
			iter = null;
			filter = null;
			nextRow = null;
		}
	}

	public String getGeoColumn()
	{
		return null;
	}

	public boolean hasNext() throws Exception 
	{
		return this.nextRow != null;
	}

	/**
	 * Returns the row already read and advances to the following one; once the rows are exhausted
	 * it returns null instead of throwing.
	 */
	public Object next() throws Exception 
	{
		if (nextRow != null)
		{
			Row r = nextRow;
			readNext();
			return r;
		}
		else
		{
			return null;
		}		
	}

	private boolean readNext() throws Exception
	{
		nextRow = null;

		// Null endpoints from the manager's iterator are passed over without ending the loop.
		while (nextRow == null && iter != null && iter.hasNext())
		{
			Endpoint ep = (Endpoint)(iter.next());
			// use starts false, so a row is kept only when a filter exists and evaluates to true
			// for that row.
			boolean use = false;

			if (ep != null)
			{
				String name        = ep.getName();
				String displayName = GlobalRessources.getInstance().getDatasourceManager().getEndpointDisplayName(name);
				String type        = null;
				
				// If the type lookup throws, the exception is dropped and the type column is set
				// to null; the row is still built and filtered.
				try
				{				
					type = GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(name);
				} 
				catch(Exception e)
				{
				}
				
				String configFile = GlobalRessources.getInstance().getDatasourceManager().getEndpointConfigFilename(name);
				String log        = GlobalRessources.getInstance().getDatasourceManager().getEndpointLog(name);

				Row r = this.rm.createRow("endpoint");
				r.column(NAME).set(name);
				r.column(DISPLAYNAME).set(displayName);
				r.column(ENDPOINTTYPE).set(type);
				r.column(CONFIGFILENAME).set(configFile);
				r.column(LOG).set(log);

				if (filter != null)
				{			
					use = filter.evaluate(r);	
				}
				
				if (use)
				{
					nextRow = r;
				}				
			}
		}
	
		return nextRow != null;
	}

}
