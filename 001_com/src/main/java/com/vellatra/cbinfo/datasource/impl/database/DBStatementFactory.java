/*
 * Turns SQL text that contains bracketed markers, such as [name] or [type:expression], into a JDBC
 * PreparedStatement. prepare first puts row values in for plain markers and, in expression mode,
 * can evaluate the whole SQL as one string expression. It then parses the remaining typed markers
 * into Parm objects, numbered in the order they appear. With bind expressions on, each marker
 * becomes a ? placeholder, and each Parm's expression is evaluated against the row cascaded with
 * the global CBInfo parameters and bound by its type. Otherwise the evaluated values are written
 * straight into the SQL text. The instance flags must be set before prepare is called.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.TimestampExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.io.oracle.OraWriter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.driver.OracleConnection;
import oracle.sql.STRUCT;

import org.postgresql.PGConnection;

public class DBStatementFactory {
    private static final JdafLogger logger = new JdafLogger(DBStatementFactory.class);
    private static final int MAX_PRINTLN_STRLEN = 2048;
    /**
     * Prefixes that Parm tests, ignoring case, at the start of a marker's content to pick the
     * expression type. "number:" and "double:" both yield a NumExpression, and "predicate:" and
     * "boolean:" both yield a Predicate.
     */
    private static final String STRINGEXPRESSION = "string:";
    private static final String NUMERICEXPRESSION = "number:";
    private static final String DOUBLEEXPRESSION = "double:";
    private static final String PREDICATEEXPRESSION = "predicate:";
    private static final String BOOLEANEXPRESSION = "boolean:";
    private static final String GEOMETRYEXPRESSION = "geometry:";
    private static final String TIMESTAMPEXPRESSION = "timestamp:";
    /**
     * Captures the content inside the brackets when it begins with word characters and a colon, so
     * "[number:a+1]" yields "number:a+1". The content cannot contain ']', so markers cannot nest.
     */
    private static String PATTERN1 = "\\[(\\w+:[^\\]]*)\\]";
    /**
     * The whole marker including its brackets, used to swap it for a placeholder.
     */
    private static String PATTERN2 = "(\\[\\w+:[^\\]]*\\])";
    /**
     * The same marker wrapped in single quotes, so that '[string:x]' becomes a bare ? rather than
     * a quoted '?'.
     */
    private static String PATTERN3 = "('\\[\\w+:[^\\]]*\\]')";
    /**
     * Only geometry markers, which may need a vendor function wrapped around their placeholder.
     */
    private static String PATTERN4 = "(\\[geometry:[^\\]]*\\])";
    private boolean useBindExpr = true;
    private boolean useWktTransform = true;
    private boolean isExpression = false;
    private boolean keepUnresolved = true;
    private boolean debug = false;
    /**
     * Compiled once and shared by all instances; each call creates its own Matcher.
     */
    private static Pattern pattern1 = Pattern.compile(PATTERN1);
    private static Pattern pattern2 = Pattern.compile(PATTERN2);
    private static Pattern pattern3 = Pattern.compile(PATTERN3);
    private static Pattern pattern4 = Pattern.compile(PATTERN4);
    /**
     * Guarded by facIdLock so that each instance gets a distinct id (1, 2, 3, ...) to tag its
     * debug log lines.
     */
    private static long facIdSequence = 0;
    private static Object facIdLock = new Object();
    private long facId = 0;
    /**
     * -1 means unset. It is passed to OraWriter only when above -1, but it is written into the
     * PostgreSQL and SQL Server geometry function text as it stands, for example
     * GeometryFromText(?,-1).
     */
    private int srid = -1;

    public DBStatementFactory() {
        synchronized (facIdLock) {
            facIdSequence++;
            facId = facIdSequence;
        }
    }

    /**
     * Builds a scroll-insensitive, read-only statement that the caller must close; if binding
     * fails, the statement is closed and the exception rethrown. The sql argument must not be
     * null, while a null row skips plain-marker substitution.
     */
    public PreparedStatement prepare(Connection con, String sql, Row row) throws Exception {
        long start = System.currentTimeMillis();
        if (debug) {
            println("Preparing statement. isExpression=" + isExpression + " useBindExpr=" + useBindExpr +
                    " keepUnresolved=" + keepUnresolved + " useWktTransform=" + useWktTransform);
            println("SQL before: " + sql.trim());
        }
        // Replace parameters in sql with values from row (standard approach)
        sql = replaceSimpleParameters(sql, row);
        // Runs after plain substitution, so the expression already sees the row values; any typed
        // markers that survive are handled next.
        if (isExpression) {
            // Parse sql expression and evaluate the result of the expression to a string 
            StringExpression expr = new StringExpression(sql);
            sql = expr.evaluate(new RowAdapter(row));
        }
        // Parsed before the markers are replaced. Each replacement step turns one marker into
        // exactly one ?, so the n-th Parm matches JDBC index n, provided the SQL holds no other ?
        // characters.
        Parm[] parms = getParameters(sql, con);
        // with bind expressions the SQL string statement will contain question mark placeholders
        if (useBindExpr) {
            sql = replaceParametersWithPlaceholders(sql, con);
        } else {
            sql = replaceParameters(sql, parms, row);
        }
        // In bind mode the typed markers are already gone, so this only affects the remaining
        // bracket-delimited text, which is passed to StringUtil.removeParameters.
        if (!keepUnresolved) {
            sql = removeUnresolvedParameters(sql);
        }
        PreparedStatement stmt = null;
        if (debug) {
            println("SQL after : " + sql.trim());
        }
        stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // Any failure while binding closes the new statement so it is not leaked, then rethrows
        // the original exception.
        try {
        if (useBindExpr) {
            if (debug) {
                int count = (parms != null ? parms.length : 0);
                println("Binding " + count + " variables.");
            }
            OraWriter oraWriter = null;
            // OraWriter is created only for Oracle connections, and the geometry branch uses it
            // only under the same check, so it is never null there.
            if (con instanceof OracleConnection) {
                oraWriter = new OraWriter((OracleConnection) con);
                if (srid > -1) {
                    oraWriter.setSRID(srid);
                }
            }

            // for debugging
            if (isDebug()) {
                DatabaseMetaData meta = con.getMetaData();
                println("JDBC driver : " + meta.getDriverName() + " version " + meta.getDriverMajorVersion() +
                        " " + meta.getDriverMinorVersion());
            }
            // parms is null when the SQL has no typed markers, and the loop then binds nothing.
            for (int i = 0; (parms != null) && (i < parms.length); i++) {
                Parm p = parms[i];
                int pos = p.getPos();
                ValueInterface values = new CascadingAdapter(new RowAdapter(row),
                        new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam()));
                Expression expr = p.getExpression();
                // Markers without a known prefix and PostgreSQL geometry markers under WKT
                // transform are both StringExpressions, so they are bound here as text.
                if (expr.isStringExpression()) {
                    String value = expr.toStringExpression().evaluate(values);
                    if (debug) {
                        String v = (value != null && value.length() > 100 ? value.substring(0, 100) + "..." : value);
                        println("Binding '" + parms[i].getValue() + "' to '" + v + "'");
                    }
                    if (value == null) {
                        // Uses the driver's declared parameter type where it can be read, and
                        // VARCHAR otherwise.
                        stmt.setNull(pos, getSqlType(stmt, pos, Types.VARCHAR));
                    } else {
                        stmt.setString(pos, value);
                    }
                } else if (expr.isNumExpression()) {
                    // evaluateWithNull lets a missing value become SQL NULL instead of a number.
                    Double value = expr.toNumExpression().evaluateWithNull(values);
                    if (debug) {
                        println("Binding '" + parms[i].getValue() + "' to '" + value + "'");
                    }
                    if (value == null) {
                        stmt.setNull(pos, getSqlType(stmt, pos, Types.DOUBLE));
                    } else {
                        stmt.setDouble(pos, value);
                    }
                } else if (expr.isPredicate()) {
                    Boolean value = expr.toPredicate().evaluateWithNull(values);
                    if (debug) {
                        println("Binding '" + parms[i].getValue() + "' to '" + value + "'");
                    }
                    if (value == null) {
                        stmt.setNull(pos, getSqlType(stmt, pos, Types.BOOLEAN));
                    } else {
                        stmt.setBoolean(pos, value);
                    }
                } else if (expr.isGeometryExpression()) {
                    // Reached by Oracle geometries, which are bound as STRUCT, and by others such
                    // as SQL Server. In those cases the JTS toString WKT is bound as text into
                    // geometry::STGeomFromText(?,srid) when WKT transform is on, since Parm gets
                    // the ToString wrapping only for PostgreSQL.
                    Geometry value = expr.toGeometryExpression().evaluate(values);
                    if (debug) {
                        String v = (value != null ? value.toString() : null);
                        if (v != null && v.length() > 100) {
                            v = v.substring(0, 100) + "...";
                        }
                        println("Binding '" + parms[i].getValue() + "' to '" + v + "'");
                    }
                    if (value == null) {
                        stmt.setNull(pos, getSqlType(stmt, pos, Types.OTHER));
                    } else if (con instanceof OracleConnection) {
                        STRUCT struct = oraWriter.write(value);
                        ((OraclePreparedStatement) stmt).setSTRUCT(pos, struct);
                    } else {
                        stmt.setString(pos, value.toString());
                    }
                } else if (expr.isTimestampExpression()) {
                    Timestamp value = expr.toTimestampExpression().evaluate(values);
                    if (debug) {
                        println("Binding '" + parms[i].getValue() + "' to '" + value + "'");
                    }
                    if (value == null) {
                        stmt.setNull(pos, getSqlType(stmt, pos, Types.TIMESTAMP));
                    } else {
                        stmt.setTimestamp(pos, value);
                    }
                }
            }
        }
        } catch (Exception e) {
            try {
                stmt.close();
            } catch (Exception ignore) {
                // pass, the original exception is rethrown
            }
            throw e;
        }
        if (debug) {
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            println("Elapsed " + elapsed + " sec.");
        }
        return stmt;
    }

    /**
     * Not every driver exposes parameter metadata, so any exception falls back to defaultType.
     */
    private int getSqlType(PreparedStatement stmt, int pos, int defaultType) {
        int sqlType = defaultType;
        try {
            sqlType = stmt.getParameterMetaData().getParameterType(pos);
        } catch (Exception ex) {
            // pass, we use defaultType
        }
        return sqlType;
    }

    /**
     * Positions start at 1 to match JDBC indexes. The WKT flag handed to each Parm is true only
     * for a non-null PostgreSQL connection with useWktTransform set. Returns null, not an empty
     * array, when nothing matches.
     */
    private Parm[] getParameters(String sql, Connection con) throws Exception {
        Vector names = new Vector();
        Matcher m = pattern1.matcher(sql);
        int pos = 0;
        while (m.find()) {
            String g = m.group(1);
            pos++;
            Parm p = new Parm(g, pos, (con != null && useWktTransform && (con instanceof PGConnection)));
            names.add(p);
        }
        if (names.size() <= 0) {
            return null;
        }
        Parm[] parms = new Parm[names.size()];
        for (int i = 0; i < names.size(); i++) {
            parms[i] = (Parm) names.get(i);
        }
        return parms;
    }

    /**
     * Geometry markers are replaced first so their function wrapper is not lost to the generic
     * pattern. Quoted markers go before unquoted ones so the quotes disappear with them. Example:
     * on PostgreSQL with srid 4326, "x=[geometry:g]" becomes "x=GeometryFromText(?,4326)".
     */
    private String replaceParametersWithPlaceholders(String sql, Connection con) {
        // apply spatial transformation magic with respect to SRID + database vendor
        if (con != null && useWktTransform) {
            if (con instanceof PGConnection) {
                sql = replace(pattern4, sql, "GeometryFromText(?," + srid + ")");
            } else if (con instanceof SQLServerConnection) {
                sql = replace(pattern4, sql, "geometry::STGeomFromText(?," + srid + ")");
            }
        }
        sql = replace(pattern3, sql, "?");
        sql = replace(pattern2, sql, "?");
        return sql;
    }

    /**
     * Matcher.replaceAll treats $ and \ in newString as special; the replacements passed here
     * contain neither.
     */
    private String replace(Pattern pattern, String source, String newString) {
        Matcher m = pattern.matcher(source);
        String s = m.replaceAll(newString);
        return s;
    }

    /**
     * In bind mode outside expression mode, a quoted '[col]' for a column present in the row is
     * first rewritten to '[string:col]', case-insensitively. That leaves it for the parser, which
     * binds it as a string, instead of splicing the value in. Example: column id turns where
     * a='[id]' into where a='[string:id]'.
     */
    private String replaceSimpleParameters(String sqlString, Row input) {
        if (input != null) {
            // with bind expressions a quoted simple parameter ('[name]') is bound as a string
            for (int i = 0; useBindExpr && !isExpression && i < input.size(); i++) {
                // Columns with a null name or a null toString are skipped in this rewrite.
                if (input.column(i).getName() != null && input.column(i).toString() != null) {
                    sqlString = StringUtil.replaceAllIgnoreCase(sqlString, "'[" + input.column(i).getName() + "]'",
                            "'[" + STRINGEXPRESSION + input.column(i).getName() + "]'");
                }
            }
            // The text and the row are then handed to StringUtil.replaceParameters with [ and ] as
            // delimiters.
            sqlString = StringUtil.replaceParameters(sqlString, input, "[", "]");
        }
        return sqlString;
    }

    private String removeUnresolvedParameters(String sqlString) {
        if (sqlString != null) {
            sqlString = StringUtil.removeParameters(sqlString, "[", "]");
        }
        return sqlString;
    }

    /**
     * Used when bind expressions are off. Each value goes into the text without added quoting, so
     * the SQL's own quotes stay around it: '[string:x]' becomes 'value'. StringUtil.replaceAll
     * swaps every copy of the same marker text in one pass.
     */
    private String replaceParameters(String sqlString, Parm[] parms, Row input) throws Exception {
        if (input != null && parms != null) {
            for (int i = 0; i < parms.length; i++) {
                ValueInterface values = new CascadingAdapter(new RowAdapter(input),
                        new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam()));
                Expression expr = parms[i].getExpression();
                String value = null;
                if (expr != null) {
                    try {
                        if (expr.isStringExpression()) {
                            value = expr.toStringExpression().evaluate(values);
                        } else if (expr.isNumExpression()) {
                            // Numbers, predicates and timestamps are written with Java string
                            // conversion, and geometries as WKT.
                            value = "" + expr.toNumExpression().evaluate(values);
                        } else if (expr.isPredicate()) {
                            value = "" + expr.toPredicate().evaluate(values);
                        } else if (expr.isGeometryExpression()) {
                            WKTWriter writer = new com.vividsolutions.jts.io.WKTWriter();
                            value = writer.write(expr.toGeometryExpression().evaluate(values));
                        } else if (expr.isTimestampExpression()) {
                            value = "" + expr.toTimestampExpression().evaluate(values);
                        }
                    } catch (Exception e) {
                        // With keepUnresolved on, a failed evaluation is logged and the marker is
                        // left in the SQL. With it off, the marker is replaced by an empty string.
                        if (keepUnresolved) {
                            logger.debug("[" + facId + "] Unable to evaluate parameter '" + parms[i].getValue() + "': " + e);
                            continue;
                        }
                        value = "";
                    }
                    sqlString = StringUtil.replaceAll(sqlString, "[" + parms[i].getValue() + "]", value);
                }
            }
        }
        return sqlString;
    }

    /**
     * Writes only when debug is on, with the factory id prefixed so that output from several
     * instances can be told apart.
     */
    private void println(String s) {
        if (isDebug()) {
            logger.debug("[" + facId + "] " + s);
        }
    }

    public boolean isUseBindExpr() {
        return useBindExpr;
    }

    public void setUseBindExpr(boolean useBindVars) {
        this.useBindExpr = useBindVars;
    }

    public boolean isExpression() {
        return isExpression;
    }

    public void setExpression(boolean isExpression) {
        this.isExpression = isExpression;
    }

    public boolean isKeepUnresolved() {
        return keepUnresolved;
    }

    public void setKeepUnresolved(boolean keepUnresolved) {
        this.keepUnresolved = keepUnresolved;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * One typed marker: its raw bracket content, its 1-based bind position and the expression
     * parsed from it.
     */
    private static class Parm {
        private String value = null;
        private int pos = 0;
        private Expression expression = null;
        /**
         * False only for markers whose prefix is not one of the known types.
         */
        private boolean expressionTypeDefined = true;

        /**
         * Parsing the expression text can throw, which makes getParameters and prepare fail before
         * any statement is created.
         */
        public Parm(String value, int pos, boolean useWktTransform) throws Exception {
            this.pos = pos;
            this.value = value;
            // The lower-cased copy is used only to test the prefix; the expression keeps the
            // original case, so "Number:a+1" gives NumExpression("a+1").
            String valueLower = value.toLowerCase();
            // Setup expression for given parameter
            if (valueLower.indexOf(STRINGEXPRESSION) == 0) {
                expression = new StringExpression(value.substring(STRINGEXPRESSION.length()));
            } else if (valueLower.indexOf(NUMERICEXPRESSION) == 0) {
                expression = new NumExpression(value.substring(NUMERICEXPRESSION.length()));
            } else if (valueLower.indexOf(DOUBLEEXPRESSION) == 0) {
                expression = new NumExpression(value.substring(DOUBLEEXPRESSION.length()));
            } else if (valueLower.indexOf(PREDICATEEXPRESSION) == 0) {
                expression = new Predicate(value.substring(PREDICATEEXPRESSION.length()));
            } else if (valueLower.indexOf(BOOLEANEXPRESSION) == 0) {
                expression = new Predicate(value.substring(BOOLEANEXPRESSION.length()));
            } else if (valueLower.indexOf(GEOMETRYEXPRESSION) == 0) {
                if (useWktTransform) {
                    // Wrapping in ToString makes the value evaluate to WKT text, which suits the
                    // GeometryFromText(?,srid) placeholder.
                    expression = new StringExpression("ToString(" + value.substring(GEOMETRYEXPRESSION.length()) + ")");
                } else {
                    expression = new GeometryExpression(value.substring(GEOMETRYEXPRESSION.length()));
                }
            } else if (valueLower.indexOf(TIMESTAMPEXPRESSION) == 0) {
                expression = new TimestampExpression(value.substring(TIMESTAMPEXPRESSION.length()));
            } else {
                // pattern1 always leaves a word-and-colon prefix, so an unknown one such as
                // "abc:1" keeps its prefix and is parsed whole as a string expression.
                expression = new StringExpression(value);
                expressionTypeDefined = false;
            }
        }

        public String getValue() {
            return value;
        }

        public int getPos() {
            return pos;
        }

        public Expression getExpression() {
            return expression;
        }

        public boolean isExpressionTypeDefined() {
            return expressionTypeDefined;
        }
    }

    public int getSrid() {
        return srid;
    }

    /**
     * Affects both the SRID written into the PostgreSQL and SQL Server geometry function text and
     * the SRID given to OraWriter.
     */
    public void setSrid(int srid) {
        this.srid = srid;
    }

    public boolean isUseWktTransform() {
        return useWktTransform;
    }

    public void setUseWktTransform(boolean useWktTransform) {
        this.useWktTransform = useWktTransform;
    }

    /**
     * Runs prepare with no connection and no row on a sample SQL that mixes a typed marker and a
     * quoted plain one.
     */
    public static void main(String[] args) throws Exception {
        DBStatementFactory fac = new DBStatementFactory();
        fac.setKeepUnresolved(false);
        fac.prepare(null, "select * from t where [string:a]='[b]'", null);
    }

}
