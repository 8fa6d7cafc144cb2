/*
 * Tests whether a named endpoint carries a given category. The endpoint is resolved through the
 * session's datasource manager when the row maps to a session, and through the global one
 * otherwise. Only StandardEndpointContext endpoints can report categories.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

public class EndpointHasCategory extends AbstractPredicateFunction
{
    /**
     * Minimum argument count; extra arguments are ignored.
     */
    private static final int PARM_COUNT = 2;
    private String name=null;

    public EndpointHasCategory()
    {
        super();
        name="EndpointHasCategory";
    }

    public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
    {
        if (parm.length < PARM_COUNT)
            throw new ExprException("Error in function '" + name + "'. "
                    + "Wrong number of arguments. "
                    + "Usage: endpoint, category");

        try
        {
            String endpointName = (String) parm[0];
            String category = (String) parm[1];
        
            DatasourceManager dm=GlobalRessources.getInstance().getDatasourceManager();
            if (v!=null) {
                   CBInfoServerSession ses=CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));       
                   if (ses!=null) dm=ses.getDatasourceManager();
            }

            Endpoint endp=dm.getEndpoint(endpointName);
            
            // Endpoints of any other implementation yield false instead of an error.
            if (endp==null || (!(endp instanceof StandardEndpointContext))) return false;
            
            StandardEndpointContext sec=(StandardEndpointContext)endp;           
            if (sec.getCategories()==null) return false;                        
            // The category is lower-cased before the lookup, so a stored entry matches only if it
            // is itself lower case; for example "Roads" is searched as "roads".
            return sec.getCategories().contains(category.toLowerCase());            
        }
        catch (Exception e)
        {
            // A null category or a non-string argument ends up here and is reported with code 3
            // and the original stack trace.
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
