/*
 * Joins the iterator of a second, named datasource command onto an existing iterator. The
 * constructor fixes the datasource and command names, and createIterator opens a connection on
 * that datasource, runs the command with the caller's input and wraps both iterators in a
 * UnionIterator.
 */
package com.vellatra.cbinfo.datasource.union;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.UnionIterator;
import com.vellatra.jdaf.pcollection.PCollection;

public class Union {
	private String datasourceName = null;
	private String commandName = null;
	private DatasourceManager dm = null;
	
	public Union(DatasourceManager dm, String datasourceName, String commandName) throws Exception {
		super();
		if (datasourceName == null) throw new Exception("Datasourcename missing in 'union' clause");
		if (commandName == null) throw new Exception("Commandname missing in 'union' clause");
		this.datasourceName = datasourceName;
		this.commandName = commandName;
		this.dm = dm;
	}
	
	/**
	 * On success the new connection is handed to the UnionIterator and not closed here; on any
	 * failure it is closed, and the error is rethrown wrapped with the "Error in datasource
	 * Union." prefix and the original stack trace.
	 */
	public Iterator createIterator(Iterator masterIterator, PCollection input) throws Exception {
		Connection con2 = null;
		try{
			Datasource ds2 = dm.getDatasource(this.datasourceName);
			con2 = ds2.createConnection();
			Iterator iter2 = con2.createIterator(ds2.getCommand(this.commandName), ds2.getContext(), input);
			Iterator unionIter = new UnionIterator(masterIterator,iter2,con2);
			return unionIter;
		}
		catch(Exception e){
			if(con2 != null){
				con2.close();
				con2 = null;
			}
			Exception e2 = new Exception("Error in datasource Union. "+e,e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}
}
