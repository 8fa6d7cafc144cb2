package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.iterators.SMQLSequenceIterator;
import com.vellatra.cbinfo.datasource.iterators.SpatialTestIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.Lexer;
import com.vellatra.jdaf.expression.Literal;
import com.vellatra.jdaf.expression.OperatorEvaluator;
import com.vellatra.jdaf.expression.OperatorEvaluatorInterface;
import com.vellatra.jdaf.expression.Parser;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.ValueSymbol;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Parses a datasource expression. Operands are datasources or iterators, and binary operators are
 * spatial tests. An SMQL statement is kept as text and skips parsing entirely.
 */
public class DatasourceExpression extends Expression {

	/**
	 * Spatial test operator ids. Each NOT_ id is its positive id plus 20, and both map to the same
	 * test method, with the NOT_ form inverted.
	 */
	private static final int OVERLAPS = 401;
	private static final int EQUALS = 402;
	private static final int INTERSECTS = 403;
	private static final int DISJOINT = 404;
	private static final int TOUCHES = 405;
	private static final int CROSSES = 406;
	private static final int WITHIN = 407;
	private static final int CONTAINS = 408;
	private static final int COMMONINTERIORPOINT = 409;

	private static final int NOT_OVERLAPS = 421;
	private static final int NOT_EQUALS = 422;
	private static final int NOT_INTERSECTS = 423;
	private static final int NOT_DISJOINT = 424;
	private static final int NOT_TOUCHES = 425;
	private static final int NOT_CROSSES = 426;
	private static final int NOT_WITHIN = 427;
	private static final int NOT_CONTAINS = 428;
	private static final int NOT_COMMONINTERIORPOINT = 429;

	private Row datasourceParameters = null;
	private String readCommand = "read";
	private String readSpatialCommand = "read-spatial";
	private String smqlExpression = null;
	private String dsExpression = null;

	/**
	 * Constructor (Sets the default expression and parses the expression)
	 *
	 * @param expression
	 * @throws ExprException
	 * @throws Exception
	 */
	public DatasourceExpression(String expression) throws ExprException, Exception {
		super();
		// Whitespace is normalized first, so the SMQL check, the lexer and later error messages
		// all see the same text.
		expression = StringUtil.replaceWhiteSpace(expression);
		dsExpression = expression;
		// this is an SMQL expression instead of an expression
		if (SMQLSequenceIterator.isSMQLStatement(expression)) {
			smqlExpression = expression;
			return;
		}
		DatasourceFunctionManager fm = new DatasourceFunctionManager();
		Lexer lexer = new Lexer(expression, fm);
		// All default symbols are cleared, so only the operators registered below are known. '^'
		// is not listed as a separator, which lets "^WITHIN" and the others be read as one
		// operator name.
		lexer.clearAllSymbols();
		lexer.setSeparators("()=*<>, ");
		lexer.addUserdefinedOperator(",", 200);
		lexer.addUserdefinedOperator("(", 101);
		lexer.addUserdefinedOperator(")", 102);
		lexer.addUserdefinedOperator("OVERLAPS", OVERLAPS);
		lexer.addUserdefinedOperator("EQUALS", EQUALS);
		lexer.addUserdefinedOperator("INTERSECTS", INTERSECTS);
		lexer.addUserdefinedOperator("DISJOINT", DISJOINT);
		lexer.addUserdefinedOperator("TOUCHES", TOUCHES);
		lexer.addUserdefinedOperator("CROSSES", CROSSES);
		lexer.addUserdefinedOperator("WITHIN", WITHIN);
		lexer.addUserdefinedOperator("CONTAINS", CONTAINS);
		lexer.addUserdefinedOperator("COMMONINTERIORPOINT", COMMONINTERIORPOINT);

		lexer.addUserdefinedOperator("^OVERLAPS", NOT_OVERLAPS);
		lexer.addUserdefinedOperator("^EQUALS", NOT_EQUALS);
		lexer.addUserdefinedOperator("^INTERSECTS", NOT_INTERSECTS);
		lexer.addUserdefinedOperator("^DISJOINT", NOT_DISJOINT);
		lexer.addUserdefinedOperator("^TOUCHES", NOT_TOUCHES);
		lexer.addUserdefinedOperator("^CROSSES", NOT_CROSSES);
		lexer.addUserdefinedOperator("^WITHIN", NOT_WITHIN);
		lexer.addUserdefinedOperator("^CONTAINS", NOT_CONTAINS);
		lexer.addUserdefinedOperator("^COMMONINTERIORPOINT", NOT_COMMONINTERIORPOINT);

		lexer.addUserdefinedOperator("=", EQUALS); // equals
		lexer.addUserdefinedOperator("*", INTERSECTS); // spatial intersects
		lexer.addUserdefinedOperator("<>", DISJOINT); // disjoint
		lexer.addUserdefinedOperator("<", WITHIN); // within
		lexer.addUserdefinedOperator(">", CONTAINS); // contains

		Parser parser = new Parser(lexer);
		OperatorEvaluatorInterface oprEvaluator = new IteratorOperatorEvaluator();
		super.parse(expression, 6, parser, oprEvaluator, fm);
	}

	/**
	 * Set a row of additional datasource parameters to pass on to
	 * every Datasource iterator to be created during evaluation
	 * @param datasourceParameters
	 */
	public void setDatasourceParameters(Row datasourceParameters) {
		// Used only for the left operand of a spatial operator. A Datasource that is the whole
		// result is read with the external values instead.
		this.datasourceParameters = datasourceParameters;
	}

	/**
	 * Set read command to use for datasources in the expression
	 * @param readCommand
	 */
	public void setReadCommand(String readCommand) {
		// Applies to left operands of spatial operators. A Datasource that is the whole result is
		// always read with "read".
		this.readCommand = readCommand;
	}

	/**
	 * Set a read-spatial command to use for datasources in the expression
	 * @param readSpatialCommand
	 */
	public void setReadSpatialCommand(String readSpatialCommand) {
		this.readSpatialCommand = readSpatialCommand;
	}

	/**
	 * Evaluate the expression (Evaluation is synchronized)
	 *
	 * @param value an optional object to pass to symbols while evaluating
	 * @return returns a Iterator object
	 * @throws ExprException
	 * @throws Exception
	 */
	public synchronized Object evaluate(ValueInterface value) throws ExprException, Exception {
		// An SMQL statement yields a new SMQLSequenceIterator on each call instead of evaluating a
		// parse tree.
		if (smqlExpression != null) {
			return new SMQLSequenceIterator(smqlExpression, value);
		}
		ValueSymbol s = evaluateExpr(value);
		return getIterator(s, value);
	}

	/**
	 * Evaluate the expression (Evaluation is synchronized)
	 *
	 * @return returns a Iterator object
	 * @throws ExprException
	 * @throws Exception
	 */
	public synchronized Object evaluate() throws ExprException, Exception {
		if (smqlExpression != null) {
			return new SMQLSequenceIterator(smqlExpression, null);
		}
		ValueSymbol s = evaluateExpr();
		return getIterator(s, null);
	}

	/**
	 * Only an Iterator or a Datasource is accepted as the final value. The symbol is resolved with
	 * no external values. A Datasource is opened here with the "read" command and a row built from
	 * values.
	 */
	private Object getIterator(ValueSymbol s, ValueInterface values) throws ExprException {
		Object o = s.getUserDefinedValue((ValueInterface) null);
		if (o == null) {
			throw new ExprException("Not a valid datasource expression '" + dsExpression + "' (returned value is null)");
		}
		if (!(o instanceof Iterator) && !(o instanceof Datasource)) {
			throw new ExprException("Not a valid datasource expression '" + dsExpression + "' (returned value is not an iterator or datasource");
		}

		// result is a Datasource, create an iterator with the provided values
		if (o instanceof Datasource) {
			Connection con = null;
			try {
				Datasource ds = (Datasource) o;
				con = ds.getEndpoint().createConnection();
				Row r = ValueInterfaceUtil.createRow(values);
				o = con.createIterator(ds.getCommand("read"), ds.getContext(), r);
				// The connection is handed to ConnectionCloserIterator together with the iterator.
				// Only a failure before that point closes it here.
				o = new ConnectionCloserIterator((Iterator) o, con);
			} catch (Exception e) {
				if (con != null) {
					try {
						con.close();
						con = null;
					} catch (Exception e2) {
					}
				}
				// Rethrown as ExprException to fit the throws clause, keeping the original message
				// and stack trace.
				ExprException e2 = new ExprException(e.getMessage());
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
		}
		return o;
	}

	/**
	 * @return return true (since this class can only deal with returned geometry objects strings)
	 */
	@Override
	public boolean isGeometryExpression() {
		return true;
	}

	/**
	 * Builds a SpatialTestIterator for every binary spatial operator. The left operand becomes a
	 * SpatialIterator, and the right one is passed on as a SpatialIterator or as a Datasource.
	 */
	private class IteratorOperatorEvaluator extends OperatorEvaluator {
		/**
		 * Binary operator evaluator (Tests for USERDEFINED types)
		 *
		 * @param operatorId
		 * @param a
		 * @param b
		 * @param externalValues
		 * @param resultLiteral
		 * @throws ExprException
		 */
		@Override
		public void operatorBinaryUSERDEFINED(int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues, Literal resultLiteral)
				throws ExprException {

			SpatialIterator i1 = null;
			SpatialIterator i2 = null;
			Datasource ds2 = null;
			Connection con1 = null;

			// Load the iterators
			Object arg1 = a.getUserDefinedValue(externalValues);
			Object arg2 = b.getUserDefinedValue(externalValues);

			// first argument
			if (arg1 instanceof SpatialIterator) {
				i1 = (SpatialIterator) arg1;
			}
			else {
				// Datasource (first iterator only!)
				try {
					Datasource ds1 = (Datasource) arg1;
					con1 = ds1.getEndpoint().createConnection();

					// If we have a spatial filter in our values, ask if the connection can return spatially filtered results
					Row bboxRow = getBBoxRow(externalValues, ds1.getSrs());
					if (bboxRow != null) {
						Row r = null;
						if (datasourceParameters == null) {
							r = bboxRow;
						}
						else {
							r = Row.compose(datasourceParameters, bboxRow);
						}
						i1 = (SpatialIterator) con1.createIterator(ds1.getCommand(readSpatialCommand), ds1.getContext(), r);
					}
					// Filtered spatial iterator does not exist, or did not have a spatial filter. Use classic read
					if (i1 == null) {
						i1 = (SpatialIterator) con1.createIterator(ds1.getCommand(readCommand), ds1.getContext(), datasourceParameters);
					}
				} catch (Exception e) {
					try {
						if (con1 != null) {
							con1.close();
							con1 = null;
						}
					} catch (Exception e3) {
					}
					ExprException e2 = new ExprException(3, e.getMessage());
					e2.setStackTrace(e.getStackTrace());
					throw e2;
				}
			}

			// second argument
			if (arg2 instanceof SpatialIterator) {
				i2 = (SpatialIterator) arg2;
			}
			else {
				ds2 = (Datasource) arg2;
			}

			String method = null;
			boolean inverse = false;
			switch (operatorId) {
				case OVERLAPS:
					method = "overlaps";
					break;
				case EQUALS:
					method = "equals";
					break;
				case INTERSECTS:
					method = "intersects";
					break;
				case DISJOINT:
					method = "disjoint";
					break;
				case TOUCHES:
					method = "touches";
					break;
				case CROSSES:
					method = "crosses";
					break;
				case WITHIN:
					method = "within";
					break;
				case CONTAINS:
					method = "contains";
					break;
				case COMMONINTERIORPOINT:
					method = "commoninteriorpoint";
					break;
				case NOT_OVERLAPS:
					method = "overlaps";
					inverse = true;
					break;
				case NOT_EQUALS:
					method = "equals";
					inverse = true;
					break;
				case NOT_INTERSECTS:
					method = "intersects";
					inverse = true;
					break;
				case NOT_DISJOINT:
					method = "disjoint";
					inverse = true;
					break;
				case NOT_TOUCHES:
					method = "touches";
					inverse = true;
					break;
				case NOT_CROSSES:
					method = "crosses";
					inverse = true;
					break;
				case NOT_WITHIN:
					method = "within";
					inverse = true;
					break;
				case NOT_CONTAINS:
					method = "contains";
					inverse = true;
					break;
				case NOT_COMMONINTERIORPOINT:
					method = "commoninteriorpoint";
					inverse = true;
					break;
			}

			// Create the iterator
			SpatialTestIterator i3 = null;
			try {
				if (ds2 != null) {
					i3 = new SpatialTestIterator(method, i1, ds2, inverse, -1L);
				}
				else {
					i3 = new SpatialTestIterator(method, i1, i2, inverse, -1L);
				}
				if (externalValues != null) {
					i3.setDefaultValues(externalValues);
				}
				// If we are dealing with datasource iterators, be responsible that they get closed correctly
				i3.addOwnedConnections(con1);
			} catch (Exception e) {
				try {
					if (con1 != null) {
						con1.close();
						con1 = null;
					}
				} catch (Exception e2) {
				}
				throw new ExprException(3, e.getMessage());
			}
			resultLiteral.set(i3);
		}
	}

	/**
	 * Build a bounding box row from the extent values, transformed to the given SRS
	 * @param vi
	 * @param toSRS
	 * @return the bounding box row, or null if no valid extent is given
	 * @throws Exception
	 */
	private Row getBBoxRow(ValueInterface vi, String toSRS) throws Exception {
		// Returns null when vi is null, when any of the four min/max fields is missing, or when
		// the box has zero or negative size. For example, 10,20 to 10,30 has zero width and gives
		// null.
		if (vi == null) {
			return null;
		}
		int minx = vi.getValueIndex("min_x_wc");
		int miny = vi.getValueIndex("min_y_wc");
		int maxx = vi.getValueIndex("max_x_wc");
		int maxy = vi.getValueIndex("max_y_wc");
		int srs = vi.getValueIndex("srs");
		Row r = null;
		if (minx < 0 || miny < 0 || maxx < 0 || maxy < 0) {
			return r;
		}

		double x1 = vi.getDoubleValue(minx);
		double y1 = vi.getDoubleValue(miny);
		double x2 = vi.getDoubleValue(maxx);
		double y2 = vi.getDoubleValue(maxy);
		String fromSRS = srs >= 0 ? vi.getStringValue(srs) : null;

		if (!(x1 < x2 && y1 < y2)) {
			return r;
		}

		// The JTS Envelope constructor takes x1, x2, y1, y2 in that order, not a min corner
		// followed by a max corner.
		Envelope env = new Envelope(x1, x2, y1, y2);
		SpatialUtil su = new SpatialUtil();
		r = su.getBoundingBoxRow(env);

		// Reprojects only when both SRS names are known and differ ignoring case. A missing srs
		// field leaves the box in its given coordinates.
		if (fromSRS != null && toSRS != null && !fromSRS.equalsIgnoreCase(toSRS)) {
			r = su.transformBoundingBox(r, fromSRS, toSRS);
		}
		return r;
	}
}
