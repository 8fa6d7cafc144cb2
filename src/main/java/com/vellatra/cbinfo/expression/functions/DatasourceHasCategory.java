/*
 * Predicate that is true only when the named datasource has a StandardDatasourceContext whose
 * categories contain the lowercased category. The datasource is looked up in the current session's
 * datasource manager when v resolves to a session, otherwise in the global one. An unknown
 * datasource, another context type or missing categories give false; other exceptions are rethrown
 * as ExprException with code 3.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.configuration.Categories;
import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

/**
 * Functionexpression: <br>
 * FUNCTION:param1,param2 <br>
 * <br>
 * Parameter: parm[0]= datasourcename <br>
 * parm[1]= category <br>
 * <br>
 * function name: datasourcehascategory <br>
 */

public class DatasourceHasCategory extends AbstractPredicateFunction
{

	private static final int	PARM_COUNT	= 2;

	private String						name				= null;

	public DatasourceHasCategory()
	{
		name = "DatasourceHasCategory";
	}

	/**
	 * 
	 * @param parm
	 * @param v
	 * @return boolean
	 * @throws ExprException
	 */
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		// Only a lower bound is checked; arguments after the second are ignored.
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: endpoint, category");

		try
		{
			String datasourceName = (String) parm[0];
			String category = (String) parm[1];
			Datasource ds = null;
			// The global manager is the fallback and is replaced only when v yields a non-null
			// session.
			DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();

			// Get datasourcemanager of current session
			if (v != null)
			{
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
				if (ses != null)
					dm = ses.getDatasourceManager();
			}

			// Get datasource
			try
			{
				// Lookup exceptions are swallowed, so an unresolvable name falls through to the
				// null check and returns false instead of raising an error.
				ds = dm.getDatasource(datasourceName);
			} catch (Exception ex)
			{
			}
			// Only StandardDatasourceContext provides categories here, so any other context type
			// counts as having no category.
			if (ds == null || ds.getContext() == null || !(ds.getContext() instanceof StandardDatasourceContext))
				return false;

			Categories c = ((StandardDatasourceContext) ds.getContext()).getCategories();
			if (c == null)
				return false;
			// Only the argument is lowercased, for example "Base" becomes "base", so a match
			// depends on how Categories stores its entries.
			return c.contains(category.toLowerCase());

		} catch (Exception e)
		{
			// Keeps the original stack trace and wraps the error with code 3.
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
