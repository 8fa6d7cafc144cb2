/*
 * Returns the canonical class name of the endpoint registered under the given name, or an empty
 * string when there is none or anything fails. The endpoint is looked up in the caller's session
 * datasource manager when a session can be found from the row, and in the global manager
 * otherwise.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class EndpointClass extends AbstractFunction
{
	private String name="EndpointClass";
			
	public String getName() {
		return name;
	}

	public String getReturnType()
	{
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{  
			DatasourceManager dm=GlobalRessources.getInstance().getDatasourceManager();
			// Without a row, or without a session for it, the global manager stays in use.
			if (v!=null) {
					CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));		
					if (ses!=null) dm=ses.getDatasourceManager();
			}

			Endpoint endpoint=dm.getEndpoint((String)parm[0]);
			if (endpoint==null) return "";			
			return endpoint.getClass().getCanonicalName();		
		}
		catch(Exception e)
		{
			// A missing argument or a non-string name also ends here as an empty string.
			return "";
		}
	}
}
