/*
 * Evaluates or syntax-checks an expression sent in the request's input row. "evaluate" picks
 * string, numeric, predicate or datasource handling from the "expressiontype" column, defaulting
 * to string, and evaluates against the input row's values; the first three return a single column
 * named "expressionresult". A datasource expression is resolved through the session's datasource
 * manager, optionally with a master iterator, and its rows are collected into a RowList, while the
 * resolver and the opened iterators and connections are released in a finally block. "parse" only
 * constructs the expression and reports the outcome in the name of the returned column instead of
 * throwing.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

public class ExpressionEvaluatorHandler implements RequestHandlerInterface {

	private static final String EXPRESSIONRESULT = "expressionresult";
	public static final String EXPRESSION = "expression";
	public static final String EXPRESSIONTYPE = "expressiontype";
	public static final String READSPATIALCOMMAND = "readspatialcommand";
	public static final String READCOMMAND = "readcommand";
	public static final String DATASOURCE = "datasource";

	/**
	 * These type names are compared case-insensitively; "datasource" is also the input column that
	 * names the master datasource.
	 */
	public static String EXPRESSIONTYPE_DATASOURCE = DATASOURCE;
	public static String EXPRESSIONTYPE_STRING = "string";
	public static String EXPRESSIONTYPE_NUMERIC = "numeric";
	public static String EXPRESSIONTYPE_PREDICATE = "predicate";

	public ExpressionEvaluatorHandler() {
	}

	/**
	 * Contract for the input row:
	 * 
	 * column Name, Type, use
	 * 1. "expression", S , Required. The expression to evaluate
	 * 2. "expressiontype", S , optional. string | numeric | predicate | datasource
	 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		if (req.getOperationName().equalsIgnoreCase("evaluate")) {
			return evaluate(sessionState, req.getInput().toRow(), req.getInput().toRow());
		} else if (req.getOperationName().equalsIgnoreCase("parse")) {
			return parse(sessionState, req.getInput().toRow(), req.getInput().toRow());
		} else {
			throw new Exception("Invalid operation '" + req.getOperationName() + "'");
		}

	}

	/**
	 * Only "expression" is required; without "expressiontype" it is treated as a string
	 * expression. Unlike parse, errors here propagate as exceptions.
	 */
	private PCollection evaluate(SessionState sessionState, Row inputRow, PCollection data) throws Exception {
		if (!inputRow.columnExists(EXPRESSION)) {
			throw new Exception("Column 'expression' missing in input");
		}
		String exprString = inputRow.column(EXPRESSION).toString();
		String exprType = EXPRESSIONTYPE_STRING;
		if (inputRow.columnExists(EXPRESSIONTYPE)) {
			exprType = inputRow.column(EXPRESSIONTYPE).toString();
		}
		if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_STRING)) {
			return evaluateStringExpression(inputRow, exprString);
		} else if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_NUMERIC)) {
			return evaluateNumericExpression(inputRow, exprString);
		} else if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_PREDICATE)) {
			return evaluatePredicateExpression(inputRow, exprString);
		} else if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_DATASOURCE)) {
			return evaluateDatasourceExpression(exprString, inputRow);
		} else {
			throw new Exception("Expressiontype '" + exprType
					+ "' not valid. 'STRING, 'NUMERIC', 'PREDICATE' or 'DATASOURCE' expected.");
		}
	}

	/**
	 * The read command defaults to "read"; the expression only receives a read or spatial read
	 * command when the matching column is present, while the local readCommand is also used to
	 * open the master datasource and a resulting datasource.
	 */
	private PCollection evaluateDatasourceExpression(String exprString, Row inputRow) throws ExprException, Exception {
		DatasourceExpression expr = new DatasourceExpression(exprString);
		String masterDatasource = null;
		String readCommand = "read";
		expr.setDatasourceParameters(inputRow);
		if (inputRow.columnExists(ExpressionEvaluatorHandler.READCOMMAND)) {
			readCommand = inputRow.column(ExpressionEvaluatorHandler.READCOMMAND).toString();
			expr.setReadCommand(readCommand);
		}
		if (inputRow.columnExists(ExpressionEvaluatorHandler.READSPATIALCOMMAND)) {
			expr.setReadSpatialCommand(inputRow.column(ExpressionEvaluatorHandler.READSPATIALCOMMAND).toString());
		}
		if (inputRow.columnExists(ExpressionEvaluatorHandler.DATASOURCE)) {
			masterDatasource = inputRow.column(ExpressionEvaluatorHandler.DATASOURCE).toString();
		}
		DatasourceManager dm = getDatasourceManager(inputRow);
		DatasourceResolver dr = null;
		com.vellatra.cbinfo.datasource.interfaces.Iterator masterIter = null;
		com.vellatra.cbinfo.datasource.interfaces.Iterator iter = null;
		try {
			// If "datasource" names a datasource, its read command is opened as the master
			// iterator for the resolver; an unknown name throws, but a datasource without that
			// command leaves the resolver with no master.
			if (masterDatasource != null) {
				Datasource ds = dm.getDatasource(masterDatasource);
				if (ds == null) {
					throw new Exception("Datasource '" + masterDatasource + "' does not exist");
				}
				Command cmd = ds.getCommand(readCommand);
				if (cmd != null) {
					Connection masterCon = ds.getEndpoint().createConnection();
					// If creating the iterator fails, the new connection is closed before
					// rethrowing; on success the ConnectionCloserIterator wrapper carries the
					// connection, so closing the iterator in finally releases it as well.
					try {
						masterIter = masterCon.createIterator(cmd, ds.getContext(), inputRow);
					} catch (Exception e) {
						masterCon.close();
						throw e;
					}
					masterIter = new ConnectionCloserIterator(masterIter, masterCon);
				}
			}
			if (masterIter != null) {
				dr = new DatasourceResolver(dm, masterIter);

			} else {
				dr = new DatasourceResolver(dm);
			}
			// Expression variables are looked up through the input row adapter together with the
			// datasource resolver.
			CascadingAdapter ca = new CascadingAdapter(new RowAdapter(inputRow), dr);
			Object evaluated = expr.evaluate(ca);
			// The expression yields either a ready iterator, which is used as is, or a Datasource,
			// which is opened with readCommand under the same close-on-failure rule as the master.
			if (evaluated instanceof com.vellatra.cbinfo.datasource.interfaces.Iterator) {
				iter = (com.vellatra.cbinfo.datasource.interfaces.Iterator) evaluated;
			} else {
				Datasource datasource = (Datasource) evaluated;
				Command cmd = datasource.getCommand(readCommand);
				Connection con = datasource.getEndpoint().createConnection();
				try {
					iter = con.createIterator(cmd, datasource.getContext(), inputRow);
				} catch (Exception e) {
					con.close();
					throw e;
				}
				iter = new ConnectionCloserIterator(iter, con);
			}
			// The RowList takes its metadata from the first non-null row; when the iterator yields
			// no rows, rl stays null and the method returns null.
			RowList rl = null;
			while (iter != null && iter.hasNext()) {
				Row row = (Row) iter.next();
				if (row != null && rl == null) {
					rl = row.getMetadata().createRowList();
				}
				rl.add(row);
			}
			return rl;
		} finally {
			if (dr != null) {
				dr.remove();
				dr = null;
			}
			if (iter != null) {
				iter.close();
				iter = null;
			}
			if (masterIter != null) {
				masterIter.close();
				masterIter = null;
			}
		}

	}

	/**
	 * Uses the datasource manager of the session that matches the input row, or the global one
	 * when no session is found.
	 */
	private DatasourceManager getDatasourceManager(Row inputRow) throws Exception {
		CBInfoSessionManager.getInstance(); // make sure the session manager is initialised
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession((inputRow));
		DatasourceManager dm = ses != null ? ses.getDatasourceManager() : GlobalRessources.getInstance()
				.getDatasourceManager();
		return dm;
	}

	/**
	 * Variables are bound to the input row through RowAdapter, and the result goes into a single
	 * Column named "expressionresult"; the numeric and predicate versions below do the same with a
	 * double and a boolean.
	 */
	private PCollection evaluateStringExpression(Row inputRow, String exprString) throws ExprException {
		StringExpression expr = new StringExpression(exprString);
		String result = expr.evaluate(new RowAdapter(inputRow));
		Column col = new Column(EXPRESSIONRESULT);
		col.setName(EXPRESSIONRESULT);
		col.set(result);
		return col;
	}

	private PCollection evaluateNumericExpression(Row inputRow, String exprString) throws ExprException {
		NumExpression expr = new NumExpression(exprString);
		double result = expr.evaluate(new RowAdapter(inputRow));
		Column col = new Column(EXPRESSIONRESULT);
		col.setName(EXPRESSIONRESULT);
		col.set(result);
		return col;
	}

	private PCollection evaluatePredicateExpression(Row inputRow, String exprString) throws ExprException {
		Predicate expr = new Predicate(exprString);
		boolean result = expr.evaluate(new RowAdapter(inputRow));
		Column col = new Column(EXPRESSIONRESULT);
		col.setName(EXPRESSIONRESULT);
		col.set(result);
		return col;
	}

	/**
	 * Validation only: building the expression object is the syntax check, and nothing is
	 * evaluated. A missing, null or blank expression and an unknown type are reported the same way
	 * as a parse error.
	 */
	private PCollection parse(SessionState sessionState, Row inputRow, PCollection data) throws Exception {
		String exprString = "";
		Column result = null;
		try {
			if (!inputRow.columnExists(EXPRESSION)) {
				throw new Exception("Column 'expression' missing in input");
			}
			if (inputRow.column(EXPRESSION).isNull()) {
				throw new Exception("Column 'expression' is null");
			}
			exprString = inputRow.column(EXPRESSION).toString();
			if (exprString.trim().equals("")) {
				throw new Exception("Column 'expression' is empty");
			}
			String exprType = EXPRESSIONTYPE_STRING;
			if (inputRow.columnExists(EXPRESSIONTYPE)) {
				exprType = inputRow.column(EXPRESSIONTYPE).toString();
			}
			if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_STRING)) {
				new StringExpression(exprString);
			} else if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_NUMERIC)) {
				new NumExpression(exprString);
			} else if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_PREDICATE)) {
				new Predicate(exprString);
			} else if (exprType.equalsIgnoreCase(EXPRESSIONTYPE_DATASOURCE)) {
				new DatasourceExpression(exprString);
			} else {
				throw new Exception("Expressiontype '" + exprType
						+ "' not valid. 'STRING, 'NUMERIC', 'PREDICATE' or 'DATASOURCE' expected.");
			}
			result = new Column("ok");
		} catch (Exception e) {
			// Every exception becomes the result instead of propagating, with the message carried
			// in the column name, e.g. "Error in expression a+. <message>"; exprString is still
			// empty if the failure came before it was read. Success gives a column named "ok".
			result = new Column("Error in expression " + exprString + ". " + e.getMessage());
		}
		return result;
	}
}
