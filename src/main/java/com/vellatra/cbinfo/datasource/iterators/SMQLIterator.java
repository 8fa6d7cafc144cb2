/*
 * Parses a SQL-like statement (select … from … where … group by …, joined by union all and
 * followed by order by) into a chain of iterators, then iterates over the rows that chain yields.
 * The constructor substitutes variables and bracketed parameters into the text and compiles the
 * patterns. Parsing runs lazily on the first hasNext, next, reset or isSpatialIterator call and
 * stores the chain in iter. For one select, the from-clause becomes a datasource expression string
 * that is evaluated into the base iterator. That iterator is wrapped in turn by a filter for
 * where, a GroupIterator for group by or aggregates, a RowMapperIterator for the column list, and
 * finally by union and sort wrappers. createRowMapper records aggregate columns and functions in
 * shared fields that parseAndCreateIterator reads right after.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.mapping.ColumnMapper;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.DefaultStringValueAdapter;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.action.Sort;

import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works simular to SQL, but does Spatial operations.
 *
 */
public class SMQLIterator implements SpatialIterator
{

    /**
     * Receives the wrapped error messages from hasNext, next and reset before they are rethrown.
     */
    private static final JdafLogger              logger                        = new JdafLogger(SMQLIterator.class);


    /**
     * Group 1 is the column list, 2 the from-clause, 3 the optional where-clause and 4 the
     * optional text after group by. The lazy groups and ?? quantifiers make each clause end at the
     * first following keyword, so 'select a from t where x=1 group by a' gives 'a', 't', 'x=1' and
     * ' a'. Since '.' does not match line terminators here, a clause containing a line break makes
     * the statement fail to match.
     */
    private static final String                  SELECT_FROM_WHERE_GROUPBY_REGEX =
        "(?i)\\s*select\\s(.*?)\\sfrom\\s(.*?)(?:\\swhere\\s(.*?))??(?:\\sgroup\\s+by(.*))??";

    /**
     * Splits the first datasource of a from-clause: group 1 is the datasource, 2 the alias after
     * as, 3 the command name and 4 the use-list. For 'parcels as p command getAll use x as id'
     * these are 'parcels', 'p', 'getAll' and 'x as id'; without command only group 1 and perhaps
     * group 2 are set.
     */
    private static final String                  DS_COMMAND_USE_REGEX            =
        "(?i)(?:\\s*)(.+?)(?:\\s+as\\s+(\\S+))??(?:\\s+command\\s+(\\S+))??(?:\\s+use\\s+(.*?)\\s*)??\\s*";

    /**
     * Same split for a datasource joined through a command, where command is required and an
     * optional on-predicate follows: group 1 datasource (a single token), 2 alias, 3 command, 4
     * use-list, 5 predicate.
     */
    private static final String                  DS_COMMAND_USE_ON_REGEX         =
        "(?i)(?:\\s*)(\\S+)(?:\\s+as\\s+(\\S+))??\\s+command\\s+(\\S+)(?:\\s+use\\s+(.*?)\\s*)??(?:\\s+on\\s+(.*?)\\s*)??";

    /**
     * Group 1 is the datasource and group 2 the join predicate; the greedy first group splits at
     * the last ' on ' in the text.
     */
    private static final String                  ON_REGEX                        =
        "(?i)(.*)\\son\\s(.*)";

    /**
     * Group 1 is the datasource before the first join keyword; groups 2/3 match a following inner
     * join and its remainder, 4/5 a left outer join, 6/7 an inner join whose remainder contains '
     * command ', 8/9 a left outer join whose remainder does. Every pair is lazily optional and
     * later pairs are tried first on backtracking, so a remainder containing ' command ' is taken
     * as a command join. Each pair runs to the end of the text, so at most one pair is set.
     */
    private static final String                  SPLIT_FROM_REGEX                =
        "(?i)^(\\s*.+?)"
            +
            "(\\sinner\\s+join\\s+(.*)$)??"
            +
            "(\\sleft\\s+outer\\s+join\\s+(.*)$)??"
            +
            "(\\sinner\\s+join\\s+(.*\\scommand\\s.*)$)??" +
            "(\\sleft\\s+outer\\s+join\\s+(.*\\scommand\\s.*)$)??";

    /**
     * Groups 1 to 12 capture the argument of count, sum, avg, min, max, st_union, st_convexhull,
     * st_concavehull, concat, concat_distinct, first and last. Most take one token;
     * st_concavehull, concat and concat_distinct take any text, so 'st_concavehull(geom, 0.3)'
     * yields 'geom, 0.3' in group 8. An expression that is not one of these calls leaves the
     * pattern unmatched.
     */
    private String AGGREGATE_FUNC_REGEX                  =
                               "(?i)" +
                               "(?:(?:\\s*count\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*sum\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*avg\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*min\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*max\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*st_union\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*st_convexhull\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*st_concavehull\\s*\\(\\s*(.+)\\s*\\)\\s*)??" +
                                 "(?:\\s*concat\\s*\\(\\s*(.+)\\s*\\)\\s*)??" +
                                 "(?:\\s*concat_distinct\\s*\\(\\s*(.+)\\s*\\)\\s*)??" +
                                 "(?:\\s*first\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                                 "(?:\\s*last\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??" +
                               ")";
                               
        /**
         * Compiled per instance in the constructor from the constants above; parse and its helpers
         * use them, so they must exist before the first lazy parse.
         */
        private Pattern                              selectFromWhereGroupByPattern =  null;
        private Pattern                              dsCommandUseOnPattern =  null;
        private Pattern                              dsCommandUsePattern =  null;
        private Pattern                              onPattern =  null;
        private Pattern                              splitFromPattern =  null;
        private Pattern                              aggregateFuncPattern =  null;
        
        
    /**
     * Indexes into the four-element array that parse fills from groups 1 to 4 of the select
     * pattern and parseAndCreateIterator reads.
     */
    private final int                            PART_COLUMNLIST               = 0;
    private final int                            PART_FROM                     = 1;
    private final int                            PART_WHERE                    = 2;
    private final int                            PART_GROUPBY                  = 3;

    /**
     * Holds the statement after variable and parameter substitution; error messages quote this
     * text rather than the caller's original.
     */
    private String                               smqlString                    = null;
    /**
     * Head of the iterator chain built by parse; null until first use and again after close, which
     * makes the next call rebuild the chain.
     */
    private Iterator                             iter                          = null;
    /**
     * The adapter exactly as the caller passed it, possibly null. When non-null it evaluates the
     * from-expression, serves as filter defaults, feeds the RowMapperIterator and use-clause
     * evaluation, and is handed to the SMQLIterators created for union parts.
     */
    private ValueInterface                       values                        = null;

    /**
     * Aggregated source columns collected by createRowMapper, e.g. 'pop' for avg(pop); joined with
     * commas for the GroupIterator and cleared at the start of each parseAndCreateIterator call.
     */
    private Vector<String>                       aggregateColumnList           = new Vector<String>();
    /**
     * Aggregate functions seen in the column list; the set keeps each once, so avg(a), avg(b)
     * records avg a single time, and count(*) adds nothing.
     */
    private HashSet<GroupIterator.Function>      aggregateFunctions            = new HashSet<GroupIterator.Function>();

    // Used by ConcaveHull
    private double                               concaveHullAlfa               = 0.5;


    /**
     * Create an SMQLIterator, replace variables and parameters in the smql-string.
     * The statement itself is parsed on first use.
     *
     * @param smql
     * @param values Maybe null
     * @throws Exception
     */
    public SMQLIterator(String smql, ValueInterface values) throws Exception
    {
        this.smqlString = smql;
        this.values = values;

        // The caller's values and the global parameters are combined only in the local variable;
        // the values field keeps the argument as passed.
        ValueInterface paramAdapter = new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam());
        if (values == null)
        {
            values = paramAdapter;
        }
        else
        {
            values = new CascadingAdapter(values, paramAdapter);
        }
        //Init CBInfoParam
        GlobalRessources.getInstance().getCBInfoParam();
        //Replace vars properties,
        smqlString = CBInfoParam.replaceVars(smqlString);

        if (values != null)
        {
            // Parameters delimited by [ and ] are replaced from a row built from the combined
            // adapter. This happens before any regex parsing, so the patterns see the substituted
            // text.
            Row parameters = ValueInterfaceUtil.createRow(values);
            // replace parameter before datasource is created
            smqlString = StringUtil.replaceParameters(smqlString, parameters, "[", "]");
        }

        // Compiled here, one set per instance; isSMQLStatement compiles its own copy of the select
        // pattern.
        selectFromWhereGroupByPattern = Pattern.compile(SELECT_FROM_WHERE_GROUPBY_REGEX, Pattern.CASE_INSENSITIVE);
        dsCommandUseOnPattern = Pattern.compile(DS_COMMAND_USE_ON_REGEX, Pattern.CASE_INSENSITIVE);
        dsCommandUsePattern = Pattern.compile(DS_COMMAND_USE_REGEX, Pattern.CASE_INSENSITIVE);
        onPattern = Pattern.compile(ON_REGEX, Pattern.CASE_INSENSITIVE);
        splitFromPattern = Pattern.compile(SPLIT_FROM_REGEX, Pattern.CASE_INSENSITIVE);
        aggregateFuncPattern = Pattern.compile(AGGREGATE_FUNC_REGEX, Pattern.CASE_INSENSITIVE);        
    }


    /**
     * Is the passed-in string a valid smql-statement?
     *
     * @param s
     * @return
     */
    public static boolean isSMQLStatement(String s)
    {
        // Only the select … from skeleton is matched against the raw string, with no variables or
        // parameters substituted. Trailing where, group by, order by or union text is absorbed by
        // the lazy groups, so a true result does not guarantee that parse succeeds.
        Pattern p = Pattern.compile(SELECT_FROM_WHERE_GROUPBY_REGEX, Pattern.CASE_INSENSITIVE);
        return p.matcher(s).matches();
    }


    public void close() throws Exception
    {
        // Closes and drops the chain; a later hasNext, next or reset parses the statement again
        // and builds a fresh chain.
        if (iter != null)
        {
            iter.close();
            iter = null;
        }
    }


    public boolean hasNext() throws Exception
    {
        // The measured time includes the lazy parse on the first call and is recorded even when an
        // exception is thrown.
        long start = System.currentTimeMillis();
        try
        {
            // Parsing is deferred to here, so syntax errors surface on first use rather than in
            // the constructor.
            if (iter == null)
            {
                parse();
            }
            return iter.hasNext();
        }
        catch (Exception e)
        {
            String s = "Error executing SMQL: " + smqlString.trim() + ". " + e.getMessage();
            logger.error(s);
            Exception e2 = new Exception(s, e);
            // The wrapper keeps the original stack trace, so it points to where the failure
            // occurred, while its message adds the full statement.
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        finally
        {
            // Milliseconds are converted to seconds, e.g. 250 ms records 0.25 under
            // stat.smql.hasnext.
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            GlobalRessources.getInstance().updateStat("stat.smql.hasnext", elapsed);
        }
    }


    public Object next() throws Exception
    {
        long start = System.currentTimeMillis();
        try
        {
            // Same lazy parse as in hasNext, so next can be called without a prior hasNext.
            if (iter == null)
            {
                parse();
            }
            return iter.next();
        }
        catch (Exception e)
        {
            String s = "Error executing SMQL: " + smqlString.trim() + ". " + e.getMessage();
            logger.error(s);
            Exception e2 = new Exception(s, e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        finally
        {
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            GlobalRessources.getInstance().updateStat("stat.smql.next", elapsed);
        }
    }


    public void reset() throws Exception
    {
        long start = System.currentTimeMillis();
        try
        {
            if (iter == null)
            {
                parse();
            }
            // On a chain that parse has just built, this resets an iterator that has not been read
            // yet; errors are wrapped as in hasNext and timed under stat.smql.reset.
            iter.reset();
        }
        catch (Exception e)
        {
            String s = "Error executing SMQL: " + smqlString.trim() + ". " + e.getMessage();
            logger.error(s);
            Exception e2 = new Exception(s, e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        finally
        {
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            GlobalRessources.getInstance().updateStat("stat.smql.reset", elapsed);
        }
    }


    public boolean isSpatialIterator()
    {
        // May trigger the lazy parse. A parse failure is not propagated, so the answer then
        // depends on whether iter was set before the failure, and it is false when iter stayed
        // null.
        if (iter == null)
        {
            try
            {
                parse();
            }
            catch (Exception e)
            {
                // there is no really good way to deal with this
            }
        }
        return (iter instanceof SpatialIterator);
    }


    public String getGeoColumn()
    {
        // Delegates to the head of the chain only when it is a SpatialIterator, parsing first if
        // needed; otherwise the result is null.
        if (isSpatialIterator())
        {
            return ((SpatialIterator)iter).getGeoColumn();
        }
        return null;

    }



    /**
     * Parse the smql-string, created the iterators to be executed.
     *
     * Include UNION all.
     *
     * @throws Exception
     */
    private void parse() throws Exception
    {
        long start = System.currentTimeMillis();
        try
        {

            String orderBy = null;

            // Only the text between the first 'order by' and any later one is used as the sort
            // list, e.g. 'select * from t order by name desc' gives 'name desc'; the separator
            // needs whitespace on both sides.
            String[] parts = splitCaseInsensitive(smqlString, "\\s+order\\s+by\\s+");
            if (parts.length > 1)
            {
                orderBy = parts[1];
            }
            String selectUnion = parts[0];

            // Now split on union all, join multiple UnionIterators

            parts = splitCaseInsensitive(selectUnion, "\\s+union\\s+all\\s+");

            // The first union part is parsed into this iterator. Each further part becomes its own
            // lazily parsed SMQLIterator, nested left to right, so three parts give
            // UnionIterator(UnionIterator(first, second), third).
            for (int i = 0; i < parts.length; i++)
            {
                if (iter == null)
                {
                    String[] smqlParts = null;

                    // parse 4 parts from input string
                    smqlParts = new String[4];
                    Matcher m;

                    // Each union part must match the select pattern on its own; the order-by text
                    // was removed above, so sorting happens once over the whole union.
                    m = selectFromWhereGroupByPattern.matcher(parts[i]);

                    if (!m.matches())
                    {
                        throw new Exception(exceptionText("The statement is not a properly formed SMQL statement", parts[i],
                                null));

                    }
                    // groupCount is fixed at 4 by the pattern whatever matched, so the optional
                    // groups are checked for null below.
                    if (m.groupCount() < 2)
                    {
                        throw new Exception(exceptionText("The statement is not a properly formed SMQL statement", parts[i],
                                null));
                    }

                    // An empty column list or from-clause aborts parsing, and the message quotes
                    // the whole statement rather than the part.
                    if (m.group(1) == null || m.group(1).trim().equals(""))
                    {
                        throw new Exception(exceptionText("Error in select-clause. No column list after select", smqlString,
                                null));
                    }
                    smqlParts[PART_COLUMNLIST] = m.group(1).trim();

                    if (m.group(2) == null || m.group(2).trim().equals(""))
                    {
                        throw new Exception(exceptionText("Error in from-clause. No datasource after from", smqlString, null));
                    }
                    smqlParts[PART_FROM] = m.group(2).trim();

                    // Where and group by stay null in smqlParts when absent;
                    // parseAndCreateIterator treats null and empty alike.
                    if (m.groupCount() > 2 && m.group(3) != null)
                    {
                        smqlParts[PART_WHERE] = m.group(3).trim();
                    }

                    if (m.groupCount() > 3 && m.group(4) != null)
                    {
                        smqlParts[PART_GROUPBY] = m.group(4).trim();
                    }

                    // parse string and add any resulting itrators
                    iter = parseAndCreateIterator(smqlParts);
                }
                else
                {
                    // Count>1 parts. Create and add a UnionIterator
                    iter = new UnionIterator(iter, new SMQLIterator(parts[i], values));
                }
            }

            // Sorting wraps the complete chain, including union parts and the select mapping, so
            // its columns refer to the rows as they leave the mapper.
            if (orderBy != null)
            {
                try
                {
                    // E.g. 'name desc, pop' gives two entries: name sorted descending and pop
                    // ascending.
                    String[] colParts = splitCaseInsensitive(orderBy, ",");
                    Sort sorter = new Sort();

                    for (int i = 0; i < colParts.length; i++)
                    {
                        String s = colParts[i].trim();
                        String[] s2 = splitCaseInsensitive(s, "\\s+");
                        // Only the first two words of each entry count; any second word other than
                        // desc, compared case-insensitively, sorts ascending, asc included.
                        String col = s2[0].trim();
                        boolean asc = true;
                        if (s2.length > 1)
                        {
                            // if "desc", set asc to false
                            asc = !s2[1].trim().equalsIgnoreCase("desc");
                        }
                        if (asc)
                        {
                            sorter.addColumnAsc(col);
                        }
                        else
                        {
                            sorter.addColumnDesc(col);
                        }
                    }
                    iter = new SortedIterator(iter, sorter);
                }
                catch (Exception e)
                {
                    // Any error while building the sorter is reported with the order-by text.
                    Exception e2 = new Exception(exceptionText("Error in order-by-clause", orderBy, e));
                    e2.setStackTrace(e.getStackTrace());
                    throw e2;
                }
            }
        }
        finally
        {
            // Parse time is recorded in seconds under stat.smql.parse whether or not parsing
            // succeeded.
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            GlobalRessources.getInstance().updateStat("stat.smql.parse", elapsed);
        }
    }


    /**
     * Now we have 4 parts of the original statement;
     *
     * String SELECT_FROM_WHERE_GROUPBY_REGEX = "(?i)\\s*select\\s(.*?)\\sfrom\\s(.*?)"
     * + "(?:\\swhere\\s(.*?))??(?:\\sgroup\\s+by(.*))??";
     *
     * Parse and create Iterator
     *
     * @param smqlParts
     * @throws Exception
     */
    private Iterator parseAndCreateIterator(String[] smqlParts) throws Exception
    {
        RowMapper select = null;
        DatasourceExpression from = null;
        Predicate where = null;
        Iterator iter = null;

        // Reset here because createRowMapper appends to these shared collections. Both the select
        // list and any use-clauses in the from-clause pass through createRowMapper before the
        // collections are read below.
        aggregateColumnList.clear();
        aggregateFunctions.clear();
        // A bare * keeps select null, so rows pass through unmapped and no aggregates are
        // collected.
        if (!smqlParts[PART_COLUMNLIST].equals("*"))
        {
            try
            {
                select = createRowMapper(smqlParts[PART_COLUMNLIST]);
            }
            catch (Exception e)
            {
                Exception e2 = new Exception(exceptionText("Error parsing select-clause", smqlParts[PART_COLUMNLIST], e));
                e2.setStackTrace(e.getStackTrace());
                throw e2;
            }
        }

        try
        {
            // parseFrom returns an expression string such as JoinInner(a,b,'pred'), which
            // DatasourceExpression evaluates into the base iterator.
            from = new DatasourceExpression(parseFrom(smqlParts[PART_FROM]));
        }
        catch (Exception e)
        {
            Exception e2 = new Exception(exceptionText("Error parsing from-clause", smqlParts[PART_FROM], e));
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }

        try
        {
            // A missing or empty where-clause adds no filter.
            if (smqlParts[PART_WHERE] != null && !smqlParts[PART_WHERE].equals(""))
            {
                where = new Predicate(smqlParts[PART_WHERE]);
            }
            else
            {
                where = null;
            }
        }
        catch (Exception e)
        {
            Exception e2 = new Exception(exceptionText("Error parsing where-clause", smqlParts[PART_WHERE], e));
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }

        // Has values been supplied ?
        iter = (values == null ? (Iterator)from.evaluate() : (Iterator)from.evaluate(values));
        // Rows are filtered before grouping and mapping, so where-conditions see source columns,
        // not select aliases or aggregate outputs.
        if (where != null)
        {
            // When present, values are handed to the filter as its default values.
            iter = new FilterIterator(iter, where);
            if (values != null)
            {
                ((FilterIterator)iter).setDefaultValues(values);
            }
        }

        // Collect the aggregated column names into a comma separated list
        try
        {
            String columnList = null;

            // E.g. sum(pop), avg(area) give 'pop,area', and count(*) contributes 'count'; with no
            // aggregates the list is '*'.
            for (String c : aggregateColumnList)
            {
                if (columnList == null)
                {
                    columnList = c;
                }
                else
                {
                    columnList = columnList + "," + c;
                }
            }
            if (columnList == null)
            {
                columnList = "*";
            }

            // Group by takes precedence over the plain aggregate case; both branches pass on the
            // concave-hull alpha last set by createRowMapper.
            if ((smqlParts[PART_GROUPBY] != null && !smqlParts[PART_GROUPBY].equals("")))
            {
                //Create a String array
                String[] groupCol = smqlParts[PART_GROUPBY].split(",");
                // The text is split on commas without trimming, e.g. ' a, b' gives ' a' and ' b'.
                iter = new GroupIterator(iter, groupCol, columnList, aggregateFunctions);
                ((GroupIterator)iter).setConcaveHullAlpha(concaveHullAlfa);
            }
            //Aggregate functions without groupby. Just an ungrouped aggregation.
            else if (aggregateColumnList.size() > 0)
            {
                iter = new GroupIterator(iter, null, columnList, aggregateFunctions);
                ((GroupIterator)iter).setConcaveHullAlpha(concaveHullAlfa);
            }

        }
        catch (Exception e)
        {
            Exception e2 = new Exception(exceptionText("Error parsing group-by-clause", smqlParts[PART_GROUPBY], e));
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }

        // The mapper runs last in this chain, so its expressions read grouped output columns such
        // as pop_avg, which is produced for avg(pop).
        if (select != null)
        {
            if (values != null)
            {

                // pass values to RowMapper so it can resolv variables
                iter = new RowMapperIterator(iter, select,
                    new CascadingAdapter(values, new DefaultStringValueAdapter(null)));
            }
            else
            {
                // but even if no values is specified, mapper expression may depend on values read from row so pass a default adapter
                iter = new RowMapperIterator(iter, select, new DefaultStringValueAdapter(null));
            }
            // Update data type on basis of value read
            ((RowMapperIterator)iter).setDynamicDatatype(true);
        }

        // From the inside out the chain is datasource, filter, group, mapper, and each layer is
        // present only when its clause needs it.
        return iter;
    }


    /**
     * Compact the string (normalise whitespace and collapse double spaces).
     *
     * @param s The string to be compacted
     * @return The (possibly) compacted string.
     */
    private String compact(String s)
    {
        // Used only for error messages: whitespace is normalised, then double spaces become
        // single, e.g. 'a  b' becomes 'a b'.
        if (s != null)
        {
            s = StringUtil.replaceWhiteSpace(s);
            s = StringUtil.replaceAllIgnoreCase(s.trim(), "  ", " ");
        }
        return s;
    }


    private String parseFrom(String s) throws Exception
    {
        // Turns the from-clause into a datasource expression string. The loop splits it into
        // DatasourceJoin entries, the first entry is converted on its own, and buildFromExpr folds
        // the rest onto it.
        Vector<DatasourceJoin> joinList = new Vector<DatasourceJoin>();
        Matcher m = splitFromPattern.matcher(s);
        String rest = null;
        // Split the from-clause into datasources and the kind of join following each of them
        while (m.matches())
        {
            rest = null;
            DatasourceJoin join = new DatasourceJoin();
            // The datasource text before the join keyword; for later entries it still includes any
            // on, command and use parts, which are parsed in buildFromExpr.
            join.value = m.group(1);
            joinList.add(join);

            // The join type on an entry describes how the next entry is joined to everything
            // before it.
            if (m.group(2) != null && !m.group(2).trim().equals(""))
            {
                join.joinType = DatasourceJoin.INNER_JOIN;
                // We have to split out the next datasource. May contain ","
                rest = m.group(3);
            }
            else if (m.group(4) != null && !m.group(4).trim().equals(""))
            {
                join.joinType = DatasourceJoin.OUTER_JOIN;
                // We have to split out the next datasource. May contain ","
                rest = m.group(5);
            }
            else if (m.group(6) != null && !m.group(6).trim().equals(""))
            {
                join.joinType = DatasourceJoin.INNER_COMMAND_JOIN;
                // We have to split out the next datasource. May contain ","
                rest = m.group(7);
            }
            else if (m.group(8) != null && !m.group(8).trim().equals(""))
            {
                join.joinType = DatasourceJoin.OUTER_COMMAND_JOIN;
                // We have to split out the next datasource. May contain ","
                rest = m.group(9);
            }
            else
            {
                // no further join
                join.joinType = DatasourceJoin.NO_JOIN;
            }
            // No join keyword followed, so this entry is the last. The loop also ends when the
            // remainder no longer matches, e.g. when it is empty.
            if (rest == null)
            {
                break;
            }
            m = splitFromPattern.matcher(rest);
        }
        // E.g. 'parcels as p' gives PrefixColumns(parcels, 'p.'), while 'parcels as p command
        // getAll use x as id' gives a Read expression wrapped in PrefixColumns with 'p.'.
        Matcher m2 = dsCommandUsePattern.matcher(joinList.get(0).value);
        String ds1 = null;
        if (m2.matches())
        {
            String ds = m2.group(1);
            String alias = m2.group(2);
            String command = m2.group(3);
            String parms = m2.group(4);
            if (command != null && !command.trim().equals(""))
            {
                ds1 = parseReadCommandUse(ds, alias, command, parms);
            }
            else
            {
                // Without a command the whole entry text goes to aliasDatasource, which handles an
                // as-alias itself.
                ds1 = aliasDatasource(joinList.elementAt(0).value);
            }
        }
        else
        {
            throw new Exception("Error in from-clause '" + joinList.get(0).value + "'");
        }
        return buildFromExpr(ds1, joinList.get(0).joinType, 0, joinList);
    }


    /**
     * Recursively folds entries i+1 onward onto ds1 into a left-nested expression, e.g. 'a inner
     * join b on p1 left outer join c on p2' becomes JoinOuter(JoinInner(a,b,'p1'),c,'p2').
     * joinType is the type stored on entry i and decides how entry i+1 is attached.
     */
    public String buildFromExpr(
        String ds1,
        int joinType,
        int i,
        Vector<DatasourceJoin> joinList) throws Exception
    {
        // The last entry has been attached, so the accumulated expression is the result.
        if (i >= joinList.size() - 1)
        {
            return (ds1);
        }
        else
        {
            DatasourceJoin nextJoin = joinList.elementAt(i + 1);
            switch (joinType)
            {
                case DatasourceJoin.OUTER_JOIN :
                case DatasourceJoin.INNER_JOIN :
                {
                    boolean isInnerJoin = joinType == DatasourceJoin.INNER_JOIN;
                    Matcher m = onPattern.matcher(nextJoin.value);
                    String f = null;
                    // Without an on-clause the predicate text is true.
                    String pred = "true";
                    String ds2 = null;
                    if (m.matches())
                    {
                        ds2 = aliasDatasource(m.group(1));
                        pred = m.group(2);
                    }
                    else
                    {
                        ds2 = aliasDatasource(nextJoin.value);
                    }
                    // Single quotes become double quotes because the predicate is embedded in a
                    // single-quoted argument, e.g. name = 'x' becomes name = "x".
                    pred = StringUtil.replaceAllIgnoreCase(pred, "'", "\"");

                    if (isInnerJoin)
                    {
                        f = buildFromExpr(
                            "JoinInner(" + ds1 + "," + ds2 + ",'" + pred + "')",
                            nextJoin.joinType,
                            i + 1,
                            joinList);
                    }
                    else
                    {
                        f = buildFromExpr(
                            "JoinOuter(" + ds1 + "," + ds2 + ",'" + pred + "')",
                            nextJoin.joinType,
                            i + 1,
                            joinList);
                    }
                    return f;
                }
                case DatasourceJoin.INNER_COMMAND_JOIN :
                case DatasourceJoin.OUTER_COMMAND_JOIN :
                {
                    boolean isInnerJoin = joinType == DatasourceJoin.INNER_COMMAND_JOIN;
                    // A command join entry must match the command pattern, so it needs an explicit
                    // command; anything else is reported as a syntax error naming the join kind.
                    Matcher m = dsCommandUseOnPattern.matcher(nextJoin.value);
                    String f = null;
                    if (m.matches())
                    {
                        String ds2 = m.group(1);
                        String alias = m.group(2);
                        String command = m.group(3);
                        String keyList = m.group(4);
                        String predicate = m.group(5);
                        // The next datasource's command, use-list and predicate become one
                        // JoinCommand expression, which serves as ds1 for the following entry.
                        f = buildFromExpr(parseJoinCommandUseOn(
                            isInnerJoin,
                            ds1,
                            ds2,
                            alias,
                            command,
                            keyList,
                            predicate), nextJoin.joinType, i + 1, joinList);
                    }
                    else
                    {
                        if (isInnerJoin)
                        {
                            throw new Exception("Syntax error in inner-join-command '" + nextJoin.value + "'");
                        }
                        else
                        {
                            throw new Exception("Syntax error in left-outer-join-command '" + nextJoin.value + "'");
                        }
                    }
                    return f;
                }
            }
            // NO_JOIN only appears on the last entry, which the size check above returns before
            // the switch.
            return "";
        }
    }


    // JoinCommand(ds1, ds2, command, joinType, alias, predicate[,getParms])
    /**
     * @param isInner
     * @param ds1
     * @param ds2
     * @param alias
     * @param command
     * @param keyList - key-value list
     * @param pred
     * @return
     * @throws Exception
     */
    private String parseJoinCommandUseOn(
        boolean isInner,
        String ds1,
        String ds2,
        String alias,
        String command,
        String keyList,
        String pred) throws Exception
    {
        // Builds JoinCommand(ds1,ds2,'command','innerjoin' or 'outerjoin','alias','pred' followed
        // by name/value pairs). A missing alias or predicate becomes an empty quoted argument, and
        // use-expressions are inserted as text rather than evaluated. For 'roads as r command near
        // use geom as g on r.id = x.id' the result is
        // JoinCommand(ds1,roads,'near','innerjoin','r','r.id = x.id','g','geom').
        String result = "";
        alias = (alias == null ? "" : alias);
        if (pred != null)
        {
            pred = StringUtil.replaceAllIgnoreCase(pred, "'", "\"");
        }
        else
        {
            pred = "";
        }
        if (isInner)
        {
            result =
                "JoinCommand(" + ds1 + "," + ds2 + ",'" + command + "','" + "innerjoin" + "','" + alias + "','" + pred + "'" +
                    createParameterList(keyList, false) + ")";
        }
        else
        {
            result =
                "JoinCommand(" + ds1 + "," + ds2 + ",'" + command + "','" + "outerjoin" + "','" + alias + "','" + pred + "'" +
                    createParameterList(keyList, false) + ")";
        }
        return result;
    }


    /**
     * Builds Read(ds,'command'[,'name','value'…]) with every use-expression evaluated now against
     * values, and wraps it in PrefixColumns with the alias plus a dot when an alias is given.
     */
    private String parseReadCommandUse(String ds, String alias, String command, String keyList) throws Exception
    {
        //Read(ds, 'command' [,name, value...])
        String result = "";
        alias = (alias == null ? "" : alias);
        //                    ds    command      param(s)
        result = "Read(" + ds + ",'" + command + "'" + createParameterList(keyList, true) + ")";
        if (alias != null && !alias.trim().equals(""))
        {
            result = "PrefixColumns(" + result + ",'" + alias + ".')";
        }
        return result;
    }


    /**
     * Parses the use-list with createRowMapper, so entries are separated by commas outside quotes
     * and parentheses and named with as (names lowercased), and emits ,'name','value' for each; a
     * null list yields an empty string. The name bbox expands into four pairs, MIN_X_WC, MIN_Y_WC,
     * MAX_X_WC and MAX_Y_WC, taken from Xmin, Ymin, Xmax and Ymax of its expression.
     */
    private String createParameterList(String keyList, boolean doEvaluate) throws Exception
    {
        try
        {
            String result = "";
            RowMapper rowMapper = createRowMapper(keyList);
            Vector<ColumnMapper> colMap = rowMapper.getColumnMappers();
            for (int i = 0; i < colMap.size(); i++)
            {
                // Quotes are swapped for double quotes because each name and value is emitted
                // inside single quotes.
                String expr = StringUtil.replaceAllIgnoreCase(colMap.get(i).getExpressionString(), "'", "\"");
                String name = StringUtil.replaceAllIgnoreCase(colMap.get(i).getName(), "'", "\"");
                // special case for "bbox"
                if (name.equalsIgnoreCase("bbox"))
                {
                    String x1 = ",'MIN_X_WC', '" + evaluate("Xmin(" + expr + ")", doEvaluate) + "'";
                    String y1 = ",'MIN_Y_WC', '" + evaluate("Ymin(" + expr + ")", doEvaluate) + "'";
                    String x2 = ",'MAX_X_WC', '" + evaluate("Xmax(" + expr + ")", doEvaluate) + "'";
                    String y2 = ",'MAX_Y_WC', '" + evaluate("Ymax(" + expr + ")", doEvaluate) + "'";

                    result = result + x1 + y1 + x2 + y2;

                }
                else
                {
                    // E.g. an entry 'x as id' appends ,'id','v', where v is x evaluated for a
                    // read, or the text x itself for a join command.
                    result = result + ",'" + name + "','" + evaluate(expr, doEvaluate) + "'";
                }

            }
            return result;
        }
        catch (Exception e)
        {
            Exception e2 = new Exception(exceptionText("Error parsing use-clause", keyList, e));
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }


    /**
     * @param expr
     * @param doEvaluate
     * @return
     * @throws Exception
     */
    private String evaluate(String expr, boolean doEvaluate) throws Exception
    {
        // Read parameters are evaluated here as string expressions against the values field, the
        // adapter as the caller passed it; join-command parameters come back as the unchanged
        // expression text.
        if (doEvaluate)
        {
            StringExpression e = new StringExpression(expr);
            return (e.evaluate(values));
        }
        else
        {
            //If no doEval is used, return the expression.
            return (expr);
        }
    }


    /**
     * Splits a comma-separated column list into ColumnMappers and rewrites aggregate calls. Commas
     * separate columns only at parenthesis depth zero and outside a quoted literal, so "concat(a,
     * ';') as s, b" yields two columns. Each column may carry 'as name'. Entries ending in .*
     * become column-name prefixes instead of mappers.
     */
    private RowMapper createRowMapper(String columnList) throws Exception
    {
        RowMapper rowMapper = new RowMapper();
        // Current parenthesis depth; a comma ends a column only while it is zero.
        int count = 0;
        StringBuilder sb = new StringBuilder();
        Vector<String> columnPrefix = new Vector<String>();

        // ',' inside ' or " doesn't count. Eg. select concat(';') ...

        boolean literalInProgress = false;
        char quoteType = ' ';

        // Runs one step past the end so that the else branch flushes the last column; a null list
        // yields an empty mapper.
        for (int i = 0; columnList != null && i <= columnList.length(); i++)
        {
            // A character is kept in the current column unless it is a separating comma or the end
            // has been reached.
            if (i != columnList.length() && (columnList.charAt(i) != ',' || literalInProgress || (count != 0)))
            {
                sb.append(columnList.charAt(i));
                if (columnList.charAt(i) == '(')
                {
                    count++;
                }
                else if (columnList.charAt(i) == ')')
                {
                    count--;
                }
                else
                {
                    // Special case for ',' inside a literal, e.g. concat(' , ') or concat(";")
                    if (columnList.charAt(i) == '\"' || columnList.charAt(i) == '\'')
                    {
                        // A literal opens at either quote type and closes only at the same type,
                        // so a double quote inside '...' is kept as text.
                        if (!literalInProgress)
                        {
                            literalInProgress = true;
                            quoteType = columnList.charAt(i);
                        }
                        else if (columnList.charAt(i) == quoteType)
                        {
                            literalInProgress = false;
                        }
                    }
                }
            }
            else
            {
                // new column found or end of string
                ColumnMapper colMap = null;
                // E.g. 'sum(pop) as total' splits into 'sum(pop)' and 'total'.
                String[] s2 = splitCaseInsensitive(sb.toString().trim(), "\\s+as\\s+");
                s2[0] = s2[0].trim();
                String name = null;
                String expr = null;
                boolean useAlias = false;

                // Aggregate expressions (e.g. avg(col)) are replaced by the column the GroupIterator
                // produces for them (e.g. col_avg); the aggregated column and function are collected
                // for the GroupIterator created in parseAndCreateIterator.
                expr = s2[0];
                if (s2.length == 2)
                {
                    // Aliases are lowercased, so 'AS Total' names the column total.
                    name = s2[1].toLowerCase();
                    useAlias = true;
                }
                else
                {
                    name = s2[0].toLowerCase();
                }
                // detect and deal with "schemaname.*"
                if (s2[0].endsWith(".*"))
                {
                    // 't.*' keeps the prefix 't.', dropping only the star, and adds no mapper; a
                    // bare '*' within a list does not end with '.*' and becomes an ordinary
                    // column.
                    String prefix = s2[0].substring(0, (s2[0].length() - 1));

                    if (prefix.length() > 0)
                    {
                        columnPrefix.add(prefix.trim());
                    }
                }
                else
                {

                    // Expressions that are not aggregate calls do not match and keep their own
                    // text and name.
                    Matcher m = aggregateFuncPattern.matcher(expr);
                    if (m.matches())
                    {
                        String defaultName = null;
                        AggregateExpr aExpr = null;
                        if (m.group(1) != null)
                        {
                            // We have count
                            defaultName = "COUNT(" + m.group(1) + ")";
                            // count(*) needs no aggregate function
                            if (m.group(1).trim().equals("*"))
                            {
                                // count(*) maps to a column named count with default name COUNT(*)
                                // and registers no function; 'count' still goes into the aggregate
                                // column list.
                                aExpr = new AggregateExpr("count", null, "COUNT(*)", "");
                            }
                            // counting a specific column
                            else
                            {
                                // count(col) maps to col_count, named COUNT(col) unless aliased.
                                aExpr = new AggregateExpr(m.group(1), GroupIterator.Function.count, "COUNT", "_count");
                                aggregateFunctions.add(GroupIterator.Function.count);
                            }
                        }
                        else if (m.group(2) != null)
                        // We have sum
                        {
                            aExpr = new AggregateExpr(m.group(2), GroupIterator.Function.sum, "SUM", "_sum");
                            aggregateFunctions.add(GroupIterator.Function.sum);
                        }
                        else if (m.group(3) != null)
                        // We have avg
                        {
                            aExpr = new AggregateExpr(m.group(3), GroupIterator.Function.avg, "AVG", "_avg");
                            aggregateFunctions.add(GroupIterator.Function.avg);
                        }
                        // Add special case for min
                        else if (m.group(4) != null)
                        // We have min
                        {
                            // min(col) maps to col_min, named MIN(col) unless aliased.
                            aExpr = new AggregateExpr(m.group(4), GroupIterator.Function.max, "MIN", "_min");
                            aggregateFunctions.add(GroupIterator.Function.min);
                        }

                        if (m.group(5) != null)
                        // We have max
                        {
                            aExpr = new AggregateExpr(m.group(5), GroupIterator.Function.max, "MAX", "_max");
                            aggregateFunctions.add(GroupIterator.Function.max);
                        }
                        else if (m.group(6) != null)
                        // We have union
                        {
                            aExpr = new AggregateExpr(m.group(6), GroupIterator.Function.union, "ST_UNION", "_union");
                            aggregateFunctions.add(GroupIterator.Function.union);
                        }
                        else if (m.group(7) != null)
                        // We have convex
                        {
                            aExpr = new AggregateExpr(m.group(7), GroupIterator.Function.convex, "ST_CONVEXHULL", "_convex");
                            aggregateFunctions.add(GroupIterator.Function.convex);
                        }
                        else if (m.group(8) != null)
                        // We have concave
                        {
                            // split input value, first value is column name, second value is alpha. Please note that the default value is 0.5
                            String[] s3 = m.group(8).split(",");
                            // A second comma-separated value sets the alpha, e.g.
                            // st_concavehull(geom, 0.3) gives 0.3. Without one, the field keeps
                            // its current value, which is 0.5 unless an earlier column changed it.
                            // A non-numeric alpha throws NumberFormatException, which is reported
                            // as a select-clause error.
                            if (s3.length > 1)
                            {
                                concaveHullAlfa = Double.parseDouble(s3[1].trim());
                            }
                            // Yields expression geom_concave and default name ST_CONCAVEHULL(geom)
                            // for a column part of geom.
                            aExpr = new AggregateExpr(s3[0], GroupIterator.Function.convex, "ST_CONCAVEHULL", "_concave");
                            aggregateFunctions.add(GroupIterator.Function.concave);
                        }
                        else if (m.group(9) != null)
                        // We have concat
                        {
                            aExpr = new AggregateExpr(m.group(9), GroupIterator.Function.concat, "CONCAT", "_concat");
                            aggregateFunctions.add(GroupIterator.Function.concat);
                        }
                        else if (m.group(10) != null)
                        // We have concat_distinct
                        {
                            aExpr = new AggregateExpr(m.group(10), GroupIterator.Function.concatdistinct, "CONCAT_DISTRINCT", "_concatdist");
                            aggregateFunctions.add(GroupIterator.Function.concatdistinct);
                        }
                        // Add special case for first
                        if (m.group(11) != null)
                        // We have first
                        {
                            aExpr = new AggregateExpr(m.group(11), GroupIterator.Function.first, "FIRST", "_first");
                            aggregateFunctions.add(GroupIterator.Function.first);
                        }

                        // Add special case for last
                        if (m.group(12) != null)
                        // We have last
                        {
                            aExpr = new AggregateExpr(m.group(12), GroupIterator.Function.last, "LAST", "_last");
                            aggregateFunctions.add(GroupIterator.Function.last);
                        }
                        
                        // if there is no alias, use the default name
                        if (!useAlias)
                        {
                            // Unaliased aggregate columns keep the case of the built default name,
                            // e.g. AVG(pop), unlike other names, which are lowercased.
                            name = aExpr.getDefaultName();
                        }

                        // set the expr to the one contained in the aggregate expr object
                        expr = aExpr.getExpr();

                        // The source column, e.g. pop, goes into the list that the GroupIterator
                        // aggregates over.
                        aggregateColumnList.add(aExpr.getColName());

                    }
                    // The mapper is named after the alias or default name and evaluates expr,
                    // which for aggregates is the GroupIterator's output column, such as pop_avg.
                    colMap = new ColumnMapper(name, expr, 5, null);
    
                    rowMapper.add(colMap);
                }
                // Start collecting the next column.
                sb = new StringBuilder();
            }
        } // for

        // Prefixes from entries such as 't.*' are passed to the mapper only when at least one was
        // found.
        if (columnPrefix.size() > 0)
        {
            rowMapper.setDynamicColumnNamePrefix(columnPrefix);
        }
        return rowMapper;
    }

    /**
     * One aggregate column: the source column, the function, the expression naming the
     * GroupIterator's output column, and the default display name.
     */
    private class AggregateExpr {
        GroupIterator.Function f = null;
        String colName = null;
        String expr = null;
        String defaultName = null;
        
        /**
         * Derives expr from the trimmed column plus the suffix, e.g. (pop, avg, AVG, _avg) gives
         * pop_avg and AVG(pop); a func containing '*' is used unchanged as the default name, as
         * for COUNT(*).
         */
        public AggregateExpr(String colName, GroupIterator.Function f, String func, String suffix)
        {
            this.colName = colName;
            this.expr = colName.trim() + suffix;
            this.f = f;
            if (func.contains("*"))
            {
                this.defaultName = func;
            }
            else
            {
                this.defaultName = func + "(" + colName + ")";
            }
        }
        
        /**
         * Takes the expression as given and uses the column name as the default name.
         */
        public AggregateExpr(String colName, GroupIterator.Function f, String expr)
        {
            this.f = f;
            this.expr = expr;
            this.colName = colName;
            this.defaultName = colName;
        }
        
        public String getExpr()
        {
            return this.expr;
        }
        
        public String getColName()
        {
            return this.colName;
        }
        
        public String getDefaultName()
        {
            return this.defaultName;
        }

        public GroupIterator.Function getFunction()
        {
            return this.f;
        }
    }
    
    /**
     * E.g. 'ds1 as abc' becomes PrefixColumns(ds1, 'abc.'); text without as is only trimmed.
     */
    private String aliasDatasource(String ds)
    {
        // example: 'ds1 as abc'
        String[] s = splitCaseInsensitive(ds, "\\s+as\\s+");
        if (s.length > 1)
        {
            return ("PrefixColumns(" + s[0].trim() + ", '" + s[1].trim() + ".')");
        }
        else
        {
            return s[0].trim();
        }
    }


    /**
     * Case-insensitive regex split, compiled on each call; as with Pattern.split, trailing empty
     * strings are dropped, and a string without the separator comes back as one element.
     */
    private String[] splitCaseInsensitive(String s, String splitter)
    {
        Pattern p = Pattern.compile(splitter, Pattern.CASE_INSENSITIVE);
        return p.split(s);
    }


    /**
     * Builds the text, the compacted statement in quotes and the cause message, ending in a
     * newline; ('Error parsing where-clause', 'a =  1', e) gives Error parsing where-clause 'a =
     * 1': followed by e's message.
     */
    private String exceptionText(String text, String smql, Exception e)
    {
        if (smql != null)
        {
            smql = " '" + compact(smql) + "'";
        }
        else
        {
            smql = "";
        }
        String etxt = ((e == null ? "" : ": " + e.getMessage()));
        return (text + smql + etxt + "\n");
    }

    private class DatasourceJoin /* a datasource and the kind of join that follows it */
    {
        public static final int NO_JOIN            = 0;
        public static final int INNER_JOIN         = 1;
        public static final int OUTER_JOIN         = 2;
        public static final int INNER_COMMAND_JOIN = 3;
        public static final int OUTER_COMMAND_JOIN = 4;
        /**
         * Set by parseFrom from the matched join group; NO_JOIN marks the final entry.
         */
        public int              joinType           = NO_JOIN;
        String                  value              = null;
    }


    /**
     * Builds an iterator for a sample statement without values and parses it, which runs
     * substitution, pattern matching and from-clause building without reading rows.
     */
    public static void main(String[] args) throws Exception
    {
        SMQLIterator o =
                new SMQLIterator(
                        "select 'abc' as n2 from Geometry('POINT(0 0)') inner join Geometry('POINT(1 1)') join Geometry('POINT(2 2)')",
                        null);
        o.parse();
    }


}
