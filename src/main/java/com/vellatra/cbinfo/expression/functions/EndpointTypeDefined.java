/*
 * Tests whether an endpoint type with the given name is registered. It uses the session's
 * datasource manager when the row maps to a session, and the global manager otherwise.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

public class EndpointTypeDefined extends AbstractPredicateFunction
{	
    private String name="EndpointTypeDefined";
			
	public String getName() {
		return name;
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{		
			DatasourceManager dm=GlobalRessources.getInstance().getDatasourceManager();
			if (v!=null) {
					CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));		
					if (ses!=null) dm=ses.getDatasourceManager();
			}

			// This queries getEndpointType, not getEndpoint.
			return dm.getEndpointType((String)parm[0])!=null;
		}
		catch(Exception e)
		{
			// Any failure, including a missing argument, yields false.
			return false;
		}
	}
}
