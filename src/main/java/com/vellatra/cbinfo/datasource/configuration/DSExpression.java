/*
 * Wraps a datasource expression and an optional condition, and for a given input row places a
 * SpatialFilterIterator over a base iterator. createIterator returns the base iterator unchanged
 * when the condition fails. Otherwise it builds the expression with row parameters filled in, and
 * takes the DatasourceManager from the row's session or, when there is none, from the global
 * resources.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class DSExpression
{
	private static final String SHAPE_WKT = "shape_wkt";
	private String datasourceExpresssion = null;
	private Predicate condition = null;

	public DSExpression(String dsExpr, String conditionStr) throws Exception
	{
		if (dsExpr == null || dsExpr.trim().equals(""))
		{
			// A null or blank expression is stored as "this".
			datasourceExpresssion = "this";
		}
		else
		{
			datasourceExpresssion = dsExpr;
		}
		if (conditionStr != null && !conditionStr.trim().equals(""))
		{
			condition = new Predicate(conditionStr);
		}
	}


	public Iterator createIterator(Iterator baseIterator, Row inputRow)
			throws Exception
	{
		// A null base gives null straight away, before the condition is evaluated.
		if (baseIterator == null)
		{
			return null;
		}
		if (condition != null)
		{
			if (!condition.evaluate(inputRow))
			{
				return baseIterator;
			}
		}
		DatasourceExpression expr = buildDatasourceExpression(inputRow);
		CBInfoServerSession ses = null;
		// A session is only looked up from a row; with a null row, ses stays null and the global
		// manager is used.
		if (inputRow != null)
		{
			ses = CBInfoSessionManager.getInstance().getCBInfoSession(inputRow);
		}
		DatasourceManager dm = null;
		if (ses == null)
		{
			// try globalManager
			dm = GlobalRessources.getInstance().getDatasourceManager();
		}
		else
		{
			dm = ses.getDatasourceManager();
		}
		SpatialFilterIterator iter = new SpatialFilterIterator(expr,
				baseIterator, dm, inputRow);
		return iter;
	}


	public DatasourceExpression buildDatasourceExpression(Row inputRow)
			throws Exception
	{
		// The constructor never stores a blank expression, so this branch only matches a stored
		// value that is null or blank.
		if (datasourceExpresssion == null || datasourceExpresssion.trim().equals(""))
		{
			DatasourceExpression expr = new DatasourceExpression("this");
			return expr;
		}
		String expr = null;
		// With no row the stored text is parsed as it is; otherwise the bracket-delimited
		// parameters are filled in from inputRow.
		if (inputRow == null)
		{
			expr = datasourceExpresssion;
		}
		else
		{
			expr = StringUtil.replaceParameters(datasourceExpresssion, inputRow,
					"[", "]");
		}
		return new DatasourceExpression(expr);
	}
}
