/*
 * Predicate that reports whether a globally registered datasource lists a given category. An
 * unknown datasource, or one whose context is not a StandardDatasourceContext, gives false. Other
 * failures, such as non-String arguments, are rethrown as an ExprException with code 3 that keeps
 * the original stack trace.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

/**
 * Checks if a datasource has a given category<br>
 * <br>
 * Takes the following arguments:<br>
 * datasource, category (as configured in the datasource)<br>
 * <br>
 *
 */
public class DatasourceHasCategory extends AbstractPredicateFunction {
	/**
	 * Set by the constructor; used in error messages and returned by getName.
	 */
	private String name = null;
	private static final int PARM_COUNT = 2;

	public DatasourceHasCategory() {
		name = "EndpointHasCategory";
	}

	@Override
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		if (parm.length < PARM_COUNT) {
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: endpoint, category");
		}
		try {
			String datasourceName = (String) parm[0];
			String category = (String) parm[1];

			Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource(datasourceName);
			if (ds == null) {
				return false;
			}
			if (!(ds.getContext() instanceof StandardDatasourceContext)) {
				return false;
			}

			// Only the argument is lowercased, e.g. "Roads" is looked up as "roads". A match
			// therefore requires the stored category to be lowercase.
			return ((StandardDatasourceContext) ds.getContext()).getCategories().contains(category.toLowerCase());

		} catch (Exception e) {
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			// Copying the stack trace makes the wrapped exception point at where the original
			// failure happened.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	@Override
	public String getName() {
		return name;
	}
}
