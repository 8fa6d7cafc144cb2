/*
 * Checks whether a session holds the permission for a named endpoint, using the key "endpoint."
 * plus the name. The session comes from an explicit session id when one is passed, and from the
 * current row otherwise.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

public class EndpointHasPermission extends AbstractPredicateFunction
{
    private static final int PARM_COUNT = 1;
    private String name=null;

    public EndpointHasPermission()
    {
        super();
        name="EndpointHasPermission";
    }

    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
    {
        if (parm.length < PARM_COUNT)
            throw new ExprException("Error in function '" + name + "'. "
                    + "Wrong number of arguments. "
                    + "Usage: endpointename [, sessionid]");

        try
        {
            String endpointName = (String) parm[0];
            String sessionid=null;
            // A null second argument behaves like an absent one.
            if (parm.length>1) sessionid=(String) parm[1];        
            CBInfoServerSession ses=null;
            
            // An explicit id wins over the row; with neither, ses stays null.
            if (sessionid==null && v!=null) 
            {	 
            	ses=CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));    
            }
            else if(sessionid!=null) ses=CBInfoSessionManager.getCBInfoSession(sessionid);
                        
            // An unknown or missing session means no permission rather than an error.
            if (ses==null) return false;
            
            // For example, endpoint "roads" is checked as "endpoint.roads".
            return PermissionUtil.hasPermission(ses,"endpoint."+endpointName);
        }
        catch (Exception e)
        {
            ExprException e2= new ExprException(3,"Error in function '" + name + "'. " + e) ;
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }
   
    
    public String getName()
    {
        return name;
    }
}
