/*
 * Lists the datasources known to the global datasource manager as rows with name, display name,
 * endpoint name and config file name columns. It reads one row ahead. The constructor, reset and
 * next each call readNext, which stores the next visible, filter-passing datasource in nextRow, so
 * hasNext only has to check that field. Hidden datasources are always skipped.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Iterator;

public class DatasourceIterator implements SpatialIterator
{	
	private RowMetadata rm        = null;
	private Predicate filter      = null;
	private Iterator iter= null;
	private Row nextRow           = null;

	/**
	 * A null filter is replaced by the expression "true", so every non-hidden datasource passes
	 * it.
	 */
	public DatasourceIterator(String filter) throws Exception
	{
		if (filter == null)
		{
			filter = "true";
		}

		this.filter = new Predicate(filter);

		this.rm = new RowMetadata(0);
		this.rm.add(new ColumnMetadata("name", 5));
		this.rm.add(new ColumnMetadata("displayname", 5));
		this.rm.add(new ColumnMetadata("endpoint", 5));
		this.rm.add(new ColumnMetadata("configfilename", 5));
		
		this.iter = GlobalRessources.getInstance().getDatasourceManager().createDatasourceIterator();		
		// Priming nextRow here makes hasNext correct before the first call to next; reset repeats
		// the same step after fetching a fresh iterator from the manager.
		readNext();
	}	

	protected void finalize() throws Throwable 
	{	
		close();
	}

	public void reset() throws Exception
	{
		this.nextRow = null;
		this.iter = GlobalRessources.getInstance().getDatasourceManager().createDatasourceIterator();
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

	/**
	 * Loops until a usable datasource is found or the source runs out, and returns whether a row
	 * is now waiting. The filter is evaluated only against datasources that implement
	 * DatasourceWithValueInterface, so any other non-hidden datasource is returned without being
	 * tested.
	 */
	private boolean readNext() throws Exception
	{
		nextRow = null;

		while (nextRow == null && iter != null && iter.hasNext())
		{
			Datasource ds = (Datasource)(iter.next());

			boolean use = !ds.isHidden();

			if (use && ds instanceof DatasourceWithValueInterface && filter != null)
			{			
				use = filter.evaluate((DatasourceWithValueInterface)ds);	
			}

			if (use)
			{
				Endpoint ep = ds.getEndpoint();
				
				nextRow = rm.createRow();
				nextRow.column("name").set(ds.getName());
				nextRow.column("displayname").set(ds.getDisplayName());
				// The endpoint column stays unset when the datasource has no endpoint.
				if (ep != null)
				{
					nextRow.column("endpoint").set(ep.getName());
				}
				nextRow.column("configfilename").set(ds.getConfigFilename());
			}
		}
	
		return nextRow != null;
	}
}
