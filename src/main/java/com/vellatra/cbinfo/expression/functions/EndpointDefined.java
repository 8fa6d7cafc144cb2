/*
 * Tests whether an endpoint with the given name is known. It resolves the name through the
 * session's datasource manager when the current row maps to a session, and through the global
 * manager otherwise.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

public class EndpointDefined extends AbstractPredicateFunction
{
    private String name="EndpointDefined";
        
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

            return dm.getEndpoint((String)parm[0])!=null;
        }
        catch(Exception e)
        {
            // A missing argument, a non-string name or any lookup error all read as false rather
            // than as an error.
            return false;
        }
    }
}
