/*
 * Parses a spatial query in which datasources and spatial iterators are combined by spatial
 * predicates, and evaluates it to an iterator. Statements that SMQLIterator recognizes skip
 * parsing entirely and become a new SMQLIterator on each evaluation. For other statements, the
 * constructor sets up a Lexer with the predicate keywords, their ^-negated forms and symbol
 * shorthands, plus the functions from DatasourceFunctionManager, then hands parsing to the
 * inherited parse. Each binary operator is evaluated by IteratorOperatorEvaluator into a
 * SpatialTestIterator. getIterator then turns the final value into an iterator, opening a
 * connection itself when the whole expression is a single Datasource. The parameter and command
 * setters must be called before evaluate to affect operator evaluation.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.iterators.SMQLIterator;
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

public class DatasourceExpression extends Expression {

    /**
     * The positive ids run from 401 to 409, and each NOT_ id is exactly 20 higher (OVERLAPS 401,
     * NOT_OVERLAPS 421); the switch in operatorBinaryUSERDEFINED maps both back to one method
     * name.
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

    private static final String NOT_A_VALID_SPATIAL_EXPRESSION = "Not a valid spatial expression";

    /**
     * Used only for a Datasource on the left side of an operator; getIterator builds its input row
     * from the evaluation values instead.
     */
    private Row datasourceParameters = null;
    /**
     * Command names used by the operator evaluator: readSpatialCommand when a bounding box is
     * available, otherwise readCommand. getIterator always uses the literal "read".
     */
    private String readCommand = "read";
    private String readSpatialCommand = "read-spatial";
    /**
     * Non-null means the statement was SMQL and no parse tree exists; both evaluate methods test
     * this first.
     */
    private String smqlExpression = null;

    // -----------------------------------------------------------------------------------
    public DatasourceExpression(String expression) throws ExprException, Exception {
        // Whitespace is normalized before SMQL detection and lexing, so the stored SMQL text is
        // the normalized form.
        expression = StringUtil.replaceWhiteSpaces(expression);

        if (SMQLIterator.isSMQLStatement(expression)) {
            smqlExpression = expression;
            // Returning here leaves the lexer, parser and function manager unset, which is why
            // every evaluation path must check smqlExpression first.
            return;
        }

        // The same manager instance is given to the Lexer and to parse, so both see the same
        // function set.
        DatasourceFunctionManager fm = new DatasourceFunctionManager();

        Lexer lexer = new Lexer(expression, fm);
        // The custom set below is registered only after the lexer's symbols have been cleared.
        lexer.clearAllSymbols();
        lexer.setSeparators("()=*<>, ");

        // user defined tokens (200 = separator, 101/102 = parentheses)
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

        // A leading ^ selects the negated form; for example, "a ^WITHIN b" gets id 427 and is
        // evaluated as within with inverse set.
        lexer.addUserdefinedOperator("^OVERLAPS", NOT_OVERLAPS);
        lexer.addUserdefinedOperator("^EQUALS", NOT_EQUALS);
        lexer.addUserdefinedOperator("^INTERSECTS", NOT_INTERSECTS);
        lexer.addUserdefinedOperator("^DISJOINT", NOT_DISJOINT);
        lexer.addUserdefinedOperator("^TOUCHES", NOT_TOUCHES);
        lexer.addUserdefinedOperator("^CROSSES", NOT_CROSSES);
        lexer.addUserdefinedOperator("^WITHIN", NOT_WITHIN);
        lexer.addUserdefinedOperator("^CONTAINS", NOT_CONTAINS);
        lexer.addUserdefinedOperator("^COMMONINTERIORPOINT", NOT_COMMONINTERIORPOINT);

        // Shorthands reuse the keyword ids, so "a < b" is parsed exactly like "a WITHIN b" and "a
        // * b" like "a INTERSECTS b".
        lexer.addUserdefinedOperator("=", EQUALS);
        lexer.addUserdefinedOperator("*", INTERSECTS);
        lexer.addUserdefinedOperator("<>", DISJOINT);
        lexer.addUserdefinedOperator("<", WITHIN);
        lexer.addUserdefinedOperator(">", CONTAINS);

        Parser parser = new Parser(lexer);

        // The evaluator is an inner class, so it reads this instance's datasourceParameters and
        // command names at evaluation time, not when parsing.
        OperatorEvaluatorInterface oprEvaluator = new IteratorOperatorEvaluator();

        // 6 = user defined result type
        super.parse(expression, 6, parser,
                oprEvaluator, fm);
    }

    // ---------------------------------------------------------
    public void setDatasourceParameters(Row datasourceParameters) {
        // Only the operator evaluator reads this value, so it has no effect on an expression that
        // is a single datasource.
        this.datasourceParameters = datasourceParameters;
    }

    // ---------------------------------------------------------
    public void setReadCommand(String readCommand) {
        this.readCommand = readCommand;
    }
    
    public void setReadSpatialCommand(String readSpatialCommand) {
        this.readSpatialCommand = readSpatialCommand;
    }

    // -----------------------------------------------------------------------------------
    public synchronized Object evaluate(ValueInterface value) throws ExprException, Exception {
        if (smqlExpression != null) {
            return new SMQLIterator(smqlExpression, value);
        }

        ValueSymbol s = evaluateExpr(value);
        return getIterator(s, value);
    }

    // -----------------------------------------------------------------------------------
    public synchronized Object evaluate() throws ExprException, Exception {
        if (smqlExpression != null) {
            return new SMQLIterator(smqlExpression, null);
        }

        ValueSymbol s = evaluateExpr();
        return getIterator(s, null);
    }

    // -----------------------------------------------------------------------------------
    private Object getIterator(ValueSymbol s, ValueInterface values) throws ExprException {
        // The top-level value is either the SpatialTestIterator built by an operator or, for an
        // expression naming one datasource, the Datasource itself; any other value is rejected.
        Object o = s.getUserDefinedValue((ValueInterface)null);
        if (o == null || (!(o instanceof SpatialIterator) && !(o instanceof Datasource)))
            throw new ExprException(NOT_A_VALID_SPATIAL_EXPRESSION);

        if (o instanceof Datasource) {
            Connection con = null;

            try {
                Datasource ds = (Datasource)o;
                con = ds.getEndpoint().createConnection();
                // For a lone datasource, the evaluation values become the command input;
                // datasourceParameters is not used on this path.
                Row r = ValueInterfaceUtil.createRow(values);

                o = con.createIterator(ds.getCommand("read"), ds.getContext(), r);

                // From here the wrapper owns the connection, which is closed when the returned
                // iterator is closed.
                o = new ConnectionCloserIterator((Iterator)o, con);
            }
            catch (Exception e) {
                // A failure while closing is ignored so the original cause is reported; that cause
                // is rewrapped as an ExprException that keeps its stack trace.
                if (con != null)
                    try {
                        con.close();
                        con = null;
                    }
                    catch (Exception ee) {

                    }
                ExprException e2 = new ExprException(e.toString());
                e2.setStackTrace(e.getStackTrace());
                throw e2;
            }
        }

        return o;
    }

    // -----------------------------------------------------------------------------------
    public boolean isGeometryExpression() {
        return true;
    }

    // -----------------------------------------------------------------------------------
    private class IteratorOperatorEvaluator extends OperatorEvaluator {

        /**
         * Combines the two operands into a SpatialTestIterator. The left operand is used as is
         * when it is a SpatialIterator; otherwise it is treated as a Datasource, a connection is
         * opened and it is read either with readSpatialCommand over a bounding box or with
         * readCommand. The right operand, iterator or datasource, is passed to SpatialTestIterator
         * unchanged. The connection opened for the left side is handed to the result to be closed
         * with it.
         */
        public void operatorBinaryUSERDEFINED(int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues,
                Literal resultLiteral) throws ExprException {
            SpatialIterator i1 = null;
            SpatialIterator i2 = null;
            Datasource ds1 = null;
            Datasource ds2 = null;
            Connection con1 = null;

            Object arg1 = a.getUserDefinedValue(externalValues);
            Object arg2 = b.getUserDefinedValue(externalValues);

            if (arg1 instanceof SpatialIterator) {
                i1 = (SpatialIterator)arg1;
            }
            else {
                try {
                    // Any left operand that is not a SpatialIterator is cast to Datasource; a
                    // wrong type fails inside this try and ends up as an ExprException with code
                    // 3.
                    ds1 = (Datasource)arg1;
                    con1 = ds1.getEndpoint().createConnection();

                    // A bounding box comes only from the external values; with none, the spatial
                    // read is skipped.
                    Row bboxRow = getBBoxRow(externalValues);
                    
                    if (bboxRow != null) {
                        Row r = null;
                        
                        // With no extra parameters, the bounding-box row alone is the command
                        // input; otherwise the two rows are composed.
                        if (datasourceParameters == null) 
                            r = bboxRow;
                        else 
                            r = Row.compose(datasourceParameters, bboxRow);
                        
                        i1 = (SpatialIterator)con1.createIterator(ds1.getCommand(readSpatialCommand), ds1.getContext(), r);
                    }
                    
                    // Falls back to readCommand when there was no bounding box or when the spatial
                    // read returned null.
                    if (i1 == null) {
                        i1 = (SpatialIterator)con1.createIterator(ds1.getCommand(readCommand), ds1.getContext(), datasourceParameters);
                    }
                }
                catch (Exception e) {
                    // The connection is closed here because no iterator has taken ownership of it
                    // yet.
                    if (con1 != null)
                        try {
                            con1.close();
                            con1 = null;
                        }
                        catch (Exception ee) {

                        }
                    ExprException e2 = new ExprException(3, e.toString());
                    e2.setStackTrace(e.getStackTrace());
                    throw e2;
                }
            }

            if (arg2 instanceof SpatialIterator) {
                i2 = (SpatialIterator)arg2;
            }
            else {
                // No connection is opened for a right-side datasource here; SpatialTestIterator
                // receives it as a Datasource.
                ds2 = (Datasource)arg2;
            }

            String method = null;
            boolean inverse = false;

            // Maps each id to a predicate name plus a negation flag; for example, NOT_CONTAINS
            // (428) gives "contains" with inverse true. No default branch exists, so an unlisted
            // id leaves method null.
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

            SpatialTestIterator i3 = null;

            try {
                if (ds2 != null)
                    i3 = new SpatialTestIterator(method, i1, ds2, inverse, -1L);
                else
                    i3 = new SpatialTestIterator(method, i1, i2, inverse, -1L);

                // The external values are passed on only when present, so the no-arg evaluate sets
                // no defaults.
                if (externalValues != null)
                    i3.setDefaultValues(externalValues);

                // con1 is still null here when the left operand was already an iterator.
                i3.addOwnedConnections(con1);
            }
            catch (Exception e) {
                // If the iterator could not be built or configured, it does not own con1, so it is
                // closed here.
                try {
                    if (con1 != null) {
                        con1.close();
                        con1 = null;
                    }
                }
                catch (Exception ee) {

                }

                throw new ExprException(3, e.toString());
            }
            resultLiteral.set(i3);
        }

    }

    // ---------------------------------------------------------
    private Row getBBoxRow(ValueInterface vi) {
        // Builds a bounding-box row from the columns min_x_wc, min_y_wc, max_x_wc and max_y_wc. It
        // returns null when there are no values, when any column is missing, or when the box is
        // empty or inverted. For example, 0, 0, 10, 5 gives Envelope(0, 10, 0, 5), while min_x
        // equal to max_x gives null, so the caller falls back to readCommand.
        if (vi == null)
            return null;

        int minx = vi.getValueIndex("min_x_wc");
        int miny = vi.getValueIndex("min_y_wc");
        int maxx = vi.getValueIndex("max_x_wc");
        int maxy = vi.getValueIndex("max_y_wc");

        Row r = null;

        if (minx >= 0 && miny >= 0 && maxx >= 0 && maxy >= 0) {
            double x1 = vi.getDoubleValue(minx);
            double y1 = vi.getDoubleValue(miny);
            double x2 = vi.getDoubleValue(maxx);
            double y2 = vi.getDoubleValue(maxy);

            if (x1 < x2 && y1 < y2) {
                // The JTS Envelope constructor takes x1, x2, y1, y2, not two corner points.
                Envelope env = new Envelope(x1, x2, y1, y2);

                SpatialUtil su = new SpatialUtil();
                r = su.getBoundingBoxRow(env);
            }
        }

        return r;
    }
}
