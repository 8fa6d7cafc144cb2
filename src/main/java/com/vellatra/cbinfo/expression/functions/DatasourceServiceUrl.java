/*
 * Returns the service URL of a WMS or WFS datasource, built by its context from the context's own
 * URL parameters. The session is resolved as in the permission predicate, from an explicit second
 * argument or from v. Without a session the datasource is looked up in the global datasource
 * manager. A missing datasource, any other context type or a failed cast is rethrown as
 * ExprException with code 3.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSEndpoint;
import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.impl.wms.WMSEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

/**
 * Functionexpression: <br>
 * FUNCTION:param1,param2,... <br>
 * <br>
 * Parameter: parm[0]= datasource {sessionid} <br>
 * <br>
 * function name: DatasourceServiceUrl <br>
 * {...} optioneller Parameter
 */

public class DatasourceServiceUrl extends AbstractFunction
{

	/**
	 * Minimum argument count; a second argument, if present, is read as a session id and any
	 * further ones are ignored.
	 */
	private static final int	PARM_COUNT	= 1;

	private String						name				= null;

	public DatasourceServiceUrl()
	{
		name = "DatasourceServiceUrl";
	}

	/**
	 * Returns the type of the function result
	 * 
	 * @return String
	 */
	public String getReturnType()
	{
		return "java.lang.String";
	}

	/**
	 * Returns the service URL for the given datasource
	 * 
	 * @param parm
	 * @param v
	 * @return String
	 * @throws ExprException
	 */
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: datasourcetname [, sessionid]");

		try
		{
			String datasourceName = (String) parm[0];
			String sessionid = null;
			if (parm.length > 1)
				sessionid = (String) parm[1];
			CBInfoServerSession ses = null;
			// An explicit session id wins over v; when neither resolves a session, ses stays null
			// and the global manager is used below.
			if (sessionid == null && v != null)
				ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
			else if (sessionid != null)
				ses = CBInfoSessionManager.getCBInfoSession(sessionid);

			String serviceUrl = null;
			// The datasource is looked up in the session's manager when a session was found,
			// otherwise in the global one.
			Datasource ds = (ses != null ? ses.getDatasourceManager().getDatasource(datasourceName) : GlobalRessources.getInstance().getDatasourceManager().getDatasource(datasourceName));
			if (ds == null)
				throw new Exception("Datasource '" + datasourceName + "' does not exist");
			// A context that is not a StandardDatasourceContext makes this cast throw, and the
			// catch block wraps that exception.
			StandardDatasourceContext context = (StandardDatasourceContext) ds.getContext();

			// Further processing depends on the context type
			if (context instanceof WMSContext)
			{
				// 'wms'
				WMSContext wmsContext = (WMSContext) context;
				// The endpoint is cast to WMSEndpoint, so a context whose endpoint has another
				// type fails here before any URL is built.
				WMSEndpoint wmsEndpoint = (WMSEndpoint) wmsContext.getEndpoint();
				// The URL is built from the context's own URL parameters, with null as the second
				// argument.
				serviceUrl = wmsContext.buildUrl(wmsContext.getUrlParameters(), null);
			}
			else if (context instanceof WFSContext)
			{
				// 'wfs'
				WFSContext wfsContext = (WFSContext) context;
				WFSEndpoint wfsEndpoint = (WFSEndpoint) wfsContext.getEndpoint();
				// Same as the WMS branch: the endpoint cast must succeed, then the URL comes from
				// the WFS context's own parameters.
				serviceUrl = wfsContext.buildUrl(wfsContext.getUrlParameters(), null);
			}
			else
				throw new Exception("Only WMS and WFS endpoint types are supported by this funktion");
			return serviceUrl;
		} catch (Exception e)
		{
			// Every failure, including the missing-datasource and unsupported-type cases raised
			// above, ends up here with code 3 and the original stack trace.
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * 
	 * @return name
	 */
	public String getName()
	{
		return this.name;
	}

}
