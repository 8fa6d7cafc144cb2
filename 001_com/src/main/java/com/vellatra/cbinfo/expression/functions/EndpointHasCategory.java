/*
 * Expression predicate that tells whether a named datasource lists a given category. It picks the
 * session's datasource manager when one can be found, fetches the datasource and checks the
 * category list of its context.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

public class EndpointHasCategory  extends AbstractPredicateFunction
{
	/**
	 * Set in the constructor to "DatasourceHasCategory", which is the name reported by getName and
	 * used in every error message.
	 */
	private String name  = null;
	private static final int PARM_COUNT  = 2;
	
	
	public EndpointHasCategory()
	{
		super();
		name = "DatasourceHasCategory";
	}

	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		// This check runs before the try, so the usage error is thrown as is. Arguments beyond the
		// second are ignored.
		if(parm.length<PARM_COUNT) {
			throw new ExprException("Error in function '" + name +"'. Wrong number of arguments. "+
				"Usage: datasource, category" 
				);
		}
		try {			
			String datasourceName = (String)parm[0];
			String category = (String)parm[1];

        	DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
        	if(v!=null) {
        		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
        		if(ses!=null) dm = ses.getDatasourceManager();
        	}
        	
			Datasource ds = dm.getDatasource(datasourceName);
			if(ds==null) return false;
			Object context = ds.getContext();
			// A datasource whose context is not a StandardDatasourceContext, or that has no
			// category list, counts as lacking the category rather than as an error.
			if(!(context instanceof StandardDatasourceContext)) return false; 
			StandardDatasourceContext stc = (StandardDatasourceContext)context;    
			if(stc.getCategories()==null) return false;

			return stc.getCategories().contains(category);
		}
		catch(Exception e) {
            // Failures inside the try, such as a non-string argument, are rethrown with code 3 and
            // keep the original stack trace.
            ExprException e2 = new ExprException(3, "Error in function '" + name +"'. "+e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
		}
	}
	
	@Override
	public String getName()
	{
		return name;
	}
    
}
