/*
 * Lists datasources from a DatasourceManager as rows of ten text columns, skipping hidden
 * datasources and those rejected by a predicate. It reads ahead: the constructor and every next
 * call prefetch the next matching row into nextRow, so hasNext is just a null check. Endpoint type
 * names and factory class names are resolved through the manager for each listed datasource.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Iterator;

/**
 * List datasources depending on a filter be applied on DatasourceWithValueInterface objects
 * 
 *
 */
public class DatasourceIterator implements SpatialIterator {
	private RowMetadata rm=null;
	private Predicate filter=null;
	private Iterator iter=null;
	private Row nextRow=null;
	private DatasourceManager dm=null;
	
	public DatasourceIterator(DatasourceManager dm, String filter) throws Exception {
		// With no filter, the predicate "true" lets every datasource that is not hidden through.
		if( filter==null )
			filter="true";
		this.filter=new Predicate(filter);
		
		// All ten columns use type index 5, and the names must match the column lookups in
		// readNext.
		rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("name", 5));
		rm.add(new ColumnMetadata("displayname", 5));
		rm.add(new ColumnMetadata("owner", 5));
		rm.add(new ColumnMetadata("configfilename", 5));
		rm.add(new ColumnMetadata("endpoint", 5));
		rm.add(new ColumnMetadata("endpointtype", 5));
		rm.add(new ColumnMetadata("factoryclass", 5));
		rm.add(new ColumnMetadata("base_endpoint", 5));
		rm.add(new ColumnMetadata("base_endpointtype", 5));
		rm.add(new ColumnMetadata("base_factoryclass", 5));

		iter=dm.createDatasourceIterator();
		this.dm=dm;
		// Prefetches the first matching row so hasNext is correct before next is ever called.
		readNext();
	}
	protected void finalize() throws Throwable {
		close();
	}
	public void reset() throws Exception {
		nextRow=null;
		// Restarts from the manager held by GlobalRessources, not from the one given to the
		// constructor.
		iter=GlobalRessources.getInstance().getDatasourceManager().createDatasourceIterator();
		readNext();
	}
	public void close() throws Exception{
		if( iter!=null ) {
			// The null checks in readNext and next make hasNext false and next return null after
			// close.
			iter=null;
			filter=null;
			nextRow=null;
		}
	}
	public String getGeoColumn() {
		return null;
	}
	public boolean hasNext() throws Exception {
		return nextRow!=null;
	}
	
	public Object next() throws Exception {
		if( nextRow!=null ) {
			Row r=nextRow;
			readNext();
			return r;
		} else
			return null;
	}

	/**
	 * Loops until one usable datasource is found or the source runs out, and returns whether a row
	 * is ready.
	 */
	private boolean readNext()  throws Exception{
		nextRow=null;
		
		while( nextRow==null && iter!=null && iter.hasNext() ) {
			Datasource ds=(Datasource)iter.next();
			// Hidden datasources are never listed. The predicate is applied only to datasources
			// implementing DatasourceWithValueInterface; all others pass unfiltered.
			boolean use=!ds.isHidden();
			if( use && ds instanceof DatasourceWithValueInterface && filter!=null )
					use=filter.evaluate((DatasourceWithValueInterface)ds); 
			if( use ) {
				// Resolve the name of endpoint type name
				Endpoint ep=ds.getEndpoint();
				Endpoint baseEp=ds.getBaseEndpoint();
				String epTypeName=ep!=null ? dm.getEndpointTypeName(ep.getName()) : null;
				String baseEpTypeName=baseEp!=null ? dm.getEndpointTypeName(baseEp.getName()) : null;
				
				nextRow=rm.createRow();
				nextRow.column("name").set(ds.getName());
				nextRow.column("displayname").set(ds.getDisplayName());
				if( ep != null ) {
					nextRow.column("endpoint").set(ep.getName());
					nextRow.column("endpointtype").set(epTypeName);
					// "redirect" endpoints get no factory class; any other type is looked up in
					// the manager by its type name.
					if( !epTypeName.equalsIgnoreCase("redirect") )
						nextRow.column("factoryclass").set(dm.getEndpointType(epTypeName).getFactoryClassName());
					// Base endpoint columns are filled only when the datasource also has a primary
					// endpoint.
					if( baseEp != null ) {
						nextRow.column("base_endpoint").set(baseEp.getName());
						nextRow.column("base_endpointtype").set(baseEpTypeName);
						if( !baseEpTypeName.equalsIgnoreCase("redirect") )
							nextRow.column("base_factoryclass").set(dm.getEndpointType(baseEpTypeName).getFactoryClassName());
					}
				}
				String configFilename=ds.getConfigFilename();
				// A null or empty config file name leaves that column unset.
				if( configFilename!=null && !configFilename.equals("") )
					nextRow.column("configfilename").set(configFilename);
				nextRow.column("owner").set(ds.getOwner());
			}
		}
		return nextRow!=null;
	}
}
