/*
 * Lists every endpoint known to the global datasource manager as rows of five text columns,
 * keeping only those the predicate accepts. Like the datasource listing, it reads ahead: the
 * constructor, next and reset each prefetch the next accepted row into nextRow. All endpoint
 * details are looked up by name in the manager when each row is built.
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

/**
 * Returns information about all endpoints
 * 
 *
 */
public class EndpointsIterator implements SpatialIterator {
	private RowMetadata rm=null;
	private Predicate filter=null;
	private Iterator iter=null;
	private Row nextRow=null;
	
	private static final String NAME="name";
	private static final String DISPLAYNAME="displayname";
	private static final String ENDPOINTTYPE="endpointtype";
	private static final String CONFIGFILENAME="configfilename";
	private static final String LOG="log";
	
	public EndpointsIterator(String filter) throws Exception{
		// A null filter becomes "true", so every endpoint is listed.
		if( filter==null )
			filter="true";
		this.filter=new Predicate(filter);
		
		rm=new RowMetadata(0);
		rm.add(new ColumnMetadata(NAME, 5));
		rm.add(new ColumnMetadata(DISPLAYNAME, 5));
		rm.add(new ColumnMetadata(ENDPOINTTYPE, 5));
		rm.add(new ColumnMetadata(CONFIGFILENAME, 5));
		rm.add(new ColumnMetadata(LOG, 5));

		iter=GlobalRessources.getInstance().getDatasourceManager().createEndpointIterator();
		readNext();
	}
	protected void finalize() throws Throwable {
		close();
	}
	/**
	 * Fetches a fresh endpoint iterator and keeps the same filter.
	 */
	public void reset() throws Exception {
		nextRow=null;
		iter=GlobalRessources.getInstance().getDatasourceManager().createEndpointIterator();
		readNext();
	}
	public void close() throws Exception{
		if( iter!=null ) {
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
		}
		else
			return null;
	}
	/**
	 * Skips null endpoints and rejected ones until a row is accepted or the source is exhausted.
	 */
	private boolean readNext() throws Exception{
		nextRow=null;
		
		while( nextRow==null && iter!=null && iter.hasNext() ) {
			Endpoint ep=(Endpoint)iter.next();
			boolean use=false;
			if( ep!=null ) {
				String name=ep.getName();
				String displayName=GlobalRessources.getInstance().getDatasourceManager().getEndpointDisplayname(name);
				String type=null;
				// Only a failing type lookup is tolerated and leaves the type null; the other
				// lookups pass their exceptions on.
				try {
					type=GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(name);
				} catch(Exception e){
					// Type can't be resolved; leave it empty
				}
				String configFile=GlobalRessources.getInstance().getDatasourceManager().getEndpointConfigFilename(name);
				String log=GlobalRessources.getInstance().getDatasourceManager().getEndpointLog(name);
				Row r=rm.createRow("endpoint");
				r.column(NAME).set(name);
				r.column(DISPLAYNAME).set(displayName);
				r.column(ENDPOINTTYPE).set(type);
				r.column(CONFIGFILENAME).set(configFile); 
				r.column(LOG).set(log);
				// The predicate is evaluated on the finished row, so it refers to the column names
				// name, displayname, endpointtype, configfilename and log. When no filter is set,
				// use stays false and the endpoint is skipped.
				if( filter!=null )
					use=filter.evaluate(r);
				if( use )
					nextRow=r;
			}
		}
		return nextRow!=null;
	}
}
