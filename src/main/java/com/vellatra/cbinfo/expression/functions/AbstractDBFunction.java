/*
 * Base for expression functions that need a database context for a named datasource. getDBContext
 * picks the datasource manager, looks up the datasource and follows redirect datasources through
 * getFirstNoneRedirectDatasource. It accepts the result only if its endpoint is a database
 * endpoint, returning the datasource context cast to DBContext.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectContext;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.util.Vector;

public abstract class AbstractDBFunction extends AbstractFunction {
	
	protected DBContext getDBContext(String dsName, ValueInterface v) throws Exception 
	{
		DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();

		// The session's datasource manager replaces the global one only when a value row is given
		// and a session is found for it; otherwise lookup uses the global manager.
		if (v != null) 
		{
			// Get the current session from ValueInterface
			CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
			if (ses!=null) 
			{
				dm = ses.getDatasourceManager();
			}
		}
		
		Datasource ds = dm.getDatasource(dsName);
		
		// Check if input datasource is redirected to another datasource
		if (ds.getEndpoint() instanceof DSRedirectEndpoint) 
		{
			ds = getFirstNoneRedirectDatasource(ds);
			// Null means the redirect chain reached a redirect with no input datasources.
			if (ds == null)
			{
				throw new Exception("Datasource '" + dsName + "' has no input datasource to redirect to");
			}
		}
		
		// Get endpoint and validate its dbendpoint
		Endpoint endp = ds.getEndpoint();
		if (!(endp instanceof DBEndpoint))
		{
			throw new Exception("Datasource '" + dsName + "' is not a database datasource");
		}
		
		// Get the database context object for the datasource
		DBContext context = (DBContext)ds.getContext();
		return context;
		
	}
	
	/**
	 * Recursion follows only the first input datasource at each level; e.g. if A redirects to B
	 * and B to a database datasource C, C is returned. An empty or null input list yields null.
	 */
	protected Datasource getFirstNoneRedirectDatasource(Datasource ds) 
	{
		Endpoint endpoint = ds.getEndpoint();
		if (!(endpoint instanceof DSRedirectEndpoint)) 
		{
			return ds;
		}
		else 
		{
			DSRedirectContext context = (DSRedirectContext)ds.getContext();
			Vector<DSRedirectContext.InputDatasource> ids = context.getInputDatasources();
			if (ids != null && ids.size()>0) 
			{
				DSRedirectContext.InputDatasource id = ids.get(0);
				return getFirstNoneRedirectDatasource(id.getDatasource());
			}
		}
		return null;
	}
}
