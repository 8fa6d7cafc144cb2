/*
 * Applies a datasource expression to an iterator by wrapping it in a SpatialFilterIterator. A null
 * or blank expression becomes "this". createIterator first gets the expression from
 * buildDatasourceExpression, with bracket parameters resolved from the input row. It then picks
 * the datasource manager and hands expression, base iterator, manager and row to the new iterator.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialFilterIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class DSExpression {
	private static final String SHAPE_WKT = "shape_wkt";
	private String datasourceExpresssion = null;


	public DSExpression(String string) {
		if (string == null || string.trim().equals(""))
			datasourceExpresssion = "this";
		else
			datasourceExpresssion = string;
		
	}

	public Iterator createIterator(Iterator baseIterator, Row inputRow) throws Exception{

		if (baseIterator == null)
			return null;
		DatasourceExpression expr = buildDatasourceExpression(inputRow);
		// A session is looked up only when an input row exists. With no row, or no session found
		// for it, the global datasource manager is used instead.
		CBInfoServerSession ses = null;
		if (inputRow != null)
			ses = CBInfoSessionManager.getInstance().getCBInfoSession(inputRow);

		DatasourceManager dm = null;
		if (ses == null)
			dm = GlobalRessources.getInstance().getDatasourceManager();
		else
			dm = ses.getDatasourceManager();
		SpatialFilterIterator iter = new SpatialFilterIterator(expr, 
				baseIterator, dm, inputRow);

		return iter;

	}


	public DatasourceExpression buildDatasourceExpression(Row inputRow) throws Exception{

		if (datasourceExpresssion != null && !datasourceExpresssion.trim().equals("")) {
			String expr = null;
			if (inputRow == null)
				expr = datasourceExpresssion;
			else
				expr = StringUtil.replaceParameters(datasourceExpresssion, inputRow, "[", "]");

			return new DatasourceExpression(expr);
		} else {

			return new DatasourceExpression("this");
		}
	}


}
