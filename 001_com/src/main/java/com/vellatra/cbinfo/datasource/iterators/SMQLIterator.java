/*
 * Turns an SMQL query string into a chain of iterators and hands every iteration call on to that
 * chain. Parsing is lazy: the first hasNext, next, reset or spatial query runs parse. parse strips
 * the ORDER BY list, splits the UNION ALL parts, and builds one iterator per part, combining them
 * with UnionIterator and optionally wrapping the result in SortedIterator. The FROM clause is
 * rewritten into a datasource-expression string (JoinInner, JoinOuter, JoinCommand, Read,
 * PrefixColumns) that DatasourceExpression evaluates. createRowMapper parses both select lists and
 * use clauses and records aggregates in shared fields, so it must run before the group-by step
 * reads them.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GroupIterator.Function;
import com.vellatra.cbinfo.datasource.mapping.ColumnMapper;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.action.Sort;

import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Iterator over the result of an SMQL statement:
 * SELECT ... FROM ... [WHERE ...] [GROUP BY ...] [UNION ALL ...] [ORDER BY ...]
 * The FROM part may contain inner/left outer joins and command joins.
 */

public class SMQLIterator implements SpatialIterator {
	
	/**
	 * Group 1 is the column list, 2 the from clause, 3 the where clause and 4 the group-by list
	 * (captured with its leading blank, hence the later trim). The reluctant from group takes the
	 * shortest text after which where or group by can follow, so "select a from b where c" gives
	 * from "b" and where "c".
	 */
	final private static String SELECT_FROM_WHERE_GROUPBY_REGEX = "\\s*select\\s(.*?)\\sfrom\\s(.*?)(?:\\swhere\\s(.*?))??(?:\\sgroup\\s+by(.*))??";
	/**
	 * Group 1 is the datasource text, 2 the alias, 3 the read command and 4 the use list; only the
	 * datasource is required.
	 */
	final private static String DS_COMMAND_USE_REGEX =   "(?:\\s*)(.+?)(?:\\s+as\\s+(\\S+))??(?:\\s+command\\s+(\\S+))??(?:\\s+use\\s+(.*?)\\s*)??\\s*";
	/**
	 * Right side of a command join: a single-token datasource, an optional alias, a required
	 * command, then optional use and on parts (groups 1 to 5).
	 */
	final private static String DS_COMMAND_USE_ON_REGEX = "(?:\\s*)(\\S+)(?:\\s+as\\s+(\\S+))??\\s+command\\s+(\\S+)(?:\\s+use\\s+(.*?)\\s*)??(?:\\s+on\\s+(.*?)\\s*)??";
	/**
	 * Greedy first group, so the split happens at the last " on "; "b on x.id=b.id" gives "b" and
	 * "x.id=b.id".
	 */
	final private static String ON_REGEX =         "(.*)\\son\\s(.*)";
	/**
	 * Group 1 is the first datasource; each join alternative captures everything after its
	 * keywords up to the end, so parseFrom re-matches that rest in a loop. The command variants
	 * need the word command somewhere in the rest.
	 */
	final private static String SPLIT_FROM_REGEX = "^(\\s*.+?)(\\sinner\\s+join\\s+(.*)$)??(\\sleft\\s+outer\\s+join\\s+(.*)$)??(\\sinner\\s+join\\s+(.*\\scommand\\s.*)$)??(\\sleft\\s+outer\\s+join\\s+(.*\\scommand\\s.*)$)??";
	
	/**
	 * Groups 1 to 10 are count, sum, avg, min, max, st_union, st_convexhull, st_concavehull,
	 * concat and concat_distinct. The first seven take one token; the last three take any text,
	 * which lets st_concavehull carry an alpha after a comma. Every part is optional, so matches()
	 * only succeeds on an expression that is a single one of these calls.
	 */
	private String AGGREGATE_FUNC_REGEX = 
	 "(?:"+
      "(?:\\s*count\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*sum\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*avg\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*min\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*max\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*st_union\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*st_convexhull\\s*\\(\\s*(\\S+)\\s*\\)\\s*)??"+
      "(?:\\s*st_concavehull\\s*\\(\\s*(.+)\\s*\\)\\s*)??"+
      "(?:\\s*concat\\s*\\(\\s*(.+)\\s*\\)\\s*)??"+
      "(?:\\s*concat_distinct\\s*\\(\\s*(.+)\\s*\\)\\s*)??"+
     ")";
	
	private Pattern selectFromWhereGroupByPattern = null;
	private Pattern dsCommandUseOnPattern = null;
	private Pattern dsCommandUsePattern = null;
	private Pattern onPattern = null;
	private Pattern splitFromPattern = null;
	private Pattern aggregateFuncPattern = null;
	
	/**
	 * Indices into the four-element array that parse fills for each union part.
	 */
	private final int PART_COLUMNLIST = 0;
	private final int PART_FROM = 1;
	private final int PART_WHERE = 2;
	private final int PART_GROUPBY = 3;
	
	private String smqlString = null;
	/**
	 * Head of the built iterator chain; null until parse runs and again after close.
	 */
	private Iterator iter = null;
	/**
	 * When non-null, it is passed to the datasource expression's evaluate call.
	 */
	private ValueInterface values = null;
	
	/**
	 * Aggregates from every createRowMapper call of one union part, including use clauses,
	 * collect here. They are cleared at the start of each part, so each GroupIterator is given
	 * only those of its own part.
	 */
	private Vector<String> aggregateColumnList = new Vector<String>();
	/**
	 * Aggregate functions seen in the current union part; cleared together with
	 * aggregateColumnList.
	 */
	private HashSet<Function> aggregateFunctions = new HashSet<Function>();
	/**
	 * Overwritten by the second argument of st_concavehull and never reset per union part, so the
	 * last value parsed applies to every GroupIterator built afterwards.
	 */
	private double concaveHullAlfa = 0.5;
	
	public SMQLIterator(final String smql, ValueInterface values) throws Exception {
		smqlString = smql;
		this.values = values;
		// compile regular expressions
		selectFromWhereGroupByPattern = Pattern.compile(SELECT_FROM_WHERE_GROUPBY_REGEX, Pattern.CASE_INSENSITIVE);
		dsCommandUseOnPattern = Pattern.compile(DS_COMMAND_USE_ON_REGEX, Pattern.CASE_INSENSITIVE);
		dsCommandUsePattern = Pattern.compile(DS_COMMAND_USE_REGEX, Pattern.CASE_INSENSITIVE);
		onPattern = Pattern.compile(ON_REGEX, Pattern.CASE_INSENSITIVE);
		splitFromPattern = Pattern.compile(SPLIT_FROM_REGEX, Pattern.CASE_INSENSITIVE);
		aggregateFuncPattern = Pattern.compile(AGGREGATE_FUNC_REGEX, Pattern.CASE_INSENSITIVE);
	}
	
	/**
	 * Checks only the basic select/from shape, so a true result does not guarantee that parse
	 * succeeds.
	 */
	public static boolean isSMQLStatement(String s) {
		Pattern p = Pattern.compile(SELECT_FROM_WHERE_GROUPBY_REGEX, Pattern.CASE_INSENSITIVE);
		return p.matcher(s).matches();
	}
	/**
	 * Setting iter to null means a later hasNext or next parses the statement again and
	 * re-evaluates the datasource.
	 */
	public void close() throws Exception {
		if (iter != null) {
			iter.close();
			iter = null;
		}
	}
	public boolean hasNext() throws Exception {
		if (iter == null) parse();
		return iter.hasNext();
	}
	public Object next() throws Exception {
		if (iter == null) parse();
		return iter.next();
	}
	public void reset() throws Exception {
		if (iter == null) parse();
		iter.reset();
	}
	public boolean isSpatialIterator() {
		// If parsing fails, iter stays null and the instanceof test yields false.
		if (iter == null) try { parse(); } catch(Exception e) {} ;
		return iter instanceof SpatialIterator;
		}
	public String getGeoColumn() {
		// Returns null for a non-spatial chain.
		if (isSpatialIterator()) return ((SpatialIterator)iter).getGeoColumn();
		return null;
	}
	
	/**
	 * parse the SMQL statement and build the resulting iterator
	 * 
	 * @throws Exception if the statement cannot be parsed successfully
	 */
	private void parse() throws Exception {
// Seperate order-by clause
		
		String[] parts = splitCaseInsensitive(smqlString, "\\s+order\\s+by\\s+");
		// Text after the first ORDER BY is the sort list; any text after a second ORDER BY is
		// ignored.
		String orderBy = parts.length > 1 ? parts[1] : null;
		String selectUnion = parts[0];
//split union
		String[] unionParts = splitCaseInsensitive(selectUnion, "\\s+union\\s+all\\s+");
		// Builds a left-deep union: three parts give Union(Union(p1, p2), p3).
		for(int i=0; i<unionParts.length; i++) { 
		
			String[] smqlParts = new String[4];
			Matcher m = selectFromWhereGroupByPattern.matcher(unionParts[i]);
			if (!m.matches()) { throw new Exception(exceptionText("The statement is not a properly formed SMQL statement", unionParts[i], null)); };
			if (m.groupCount() < 2) throw new Exception(exceptionText("The statement is not a properly formed SMQL statement", unionParts[i], null));
			// The message quotes the whole statement, not only the failing union part.
			if (m.group(1) == null || m.group(1).trim().equals("")) throw new Exception(exceptionText("Error in select-clause. No column list after select", smqlString, null));
			smqlParts[PART_COLUMNLIST] = m.group(1).trim();
			if (m.group(2) == null || m.group(2).trim().equals("")) throw new Exception(exceptionText("Error in from-clause. No datasource after from", smqlString, null));
			smqlParts[PART_FROM] = m.group(2).trim();
			if (m.groupCount() > 2 && m.group(3) != null) smqlParts[PART_WHERE] = m.group(3).trim();
			if (m.groupCount() > 3 && m.group(4) != null) smqlParts[PART_GROUPBY] = m.group(4).trim();
			
			// Parse the seperate parts to build the complete ds-expr
			if (iter == null) iter = parseAndCreateIterator(smqlParts);
			else iter = new UnionIterator(iter, parseAndCreateIterator(smqlParts));
		}
		
		if (orderBy != null) {
			try {
				// "name desc, id" sorts name descending and id ascending; any second word other
				// than desc counts as ascending.
				String[] colParts = splitCaseInsensitive(orderBy, ",");
				Sort sorter = new Sort();
				for(int i=0; i<colParts.length; i++) {
					String s = colParts[i].trim();
					String[] s2 = splitCaseInsensitive(s, "\\s+");
					String col = s2[0].trim();
					boolean asc = s2.length > 1 ? !s2[1].trim().equalsIgnoreCase("desc") : true;
					if (asc) sorter.addColumnAsc(col); else sorter.addColumnDesc(col);
				}
				// The sort wraps the whole union, not each part.
				iter = new SortedIterator(iter, sorter);
			} catch(Exception e) {
				Exception e2 = new Exception(exceptionText("Error in order-by-clause", orderBy, e));
				// The original stack trace is kept so the rethrown exception points at the real
				// failure while its message names the clause.
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
		}
	}
		

	/**
	 * Individual SELECT ...FROM ...[WHERE] [GROUP BY] statement (without order by) 
	 * @param smqlParts containing the individual parts of the statement
	 * @return standard iterator
	 * @throws Exception if the statement cannot be parsed successfully
	 */
	private Iterator parseAndCreateIterator(String[] smqlParts) throws Exception {
		
		RowMapper select = null;
		DatasourceExpression from = null;
		
		Predicate where = null;
		Iterator iter = null;
		
		// Clears the shared aggregate state before the select list is mapped, so only this part's
		// aggregates reach its GroupIterator.
		aggregateColumnList.clear();
		aggregateFunctions.clear();
		// With "*" no RowMapper is built, and rows pass through unmapped.
		if (!smqlParts[PART_COLUMNLIST].equals("*")) { // no select means select all
			try {
				select = createRowMapper(smqlParts[PART_COLUMNLIST]);
			} catch(Exception e) {
				Exception e2 = new Exception(exceptionText("Error parsing select-clause", smqlParts[PART_COLUMNLIST], e));
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
		}
		try {
			from = new DatasourceExpression (parseFrom(smqlParts[PART_FROM]));
		} catch(Exception e) {
			Exception e2 = new Exception(exceptionText("Error parsing from-clause", smqlParts[PART_FROM], e));
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		
		try {
			if ((smqlParts[PART_WHERE] == null) || (smqlParts[PART_WHERE].equals(""))) { // no where given, no restriction
				where = null;
			} else where = new Predicate(smqlParts[PART_WHERE]);
		} catch(Exception e) {
			Exception e2 = new Exception(exceptionText("Error parsing where-clause", smqlParts[PART_WHERE], e));
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		
		// The datasource is evaluated here, during parse, i.e. on the first hasNext, next or
		// reset.
		iter = values == null ? (Iterator)from.evaluate() : (Iterator)from.evaluate(values);
		
		//parse filter
		if (where != null) iter = new FilterIterator(iter, where);
		//parse group by
		try {
			
			String columnList = null;
			// Joins the aggregate source columns with commas; count(id) and sum(area) give
			// "id,area", and count(*) contributes "count".
			for(String c : aggregateColumnList) {
				if (columnList == null) columnList = c;
				else columnList = columnList+","+c;
			}
			if (columnList == null) columnList = "*";
			if (smqlParts[PART_GROUPBY] == null || smqlParts[PART_GROUPBY].equals("")) { // no groupBy given
				// With neither group by nor aggregates, no GroupIterator is added.
				if (aggregateColumnList.size() > 0) {
					iter = new GroupIterator(iter, null, columnList, aggregateFunctions); // grouping by all columns
					((GroupIterator)iter).setConcaveHullAlpha(concaveHullAlfa);
				}
			} else {
				String[] groupCol =  smqlParts[PART_GROUPBY].split(",");
				iter = new GroupIterator(iter, groupCol, columnList, aggregateFunctions);
				((GroupIterator)iter).setConcaveHullAlpha(concaveHullAlfa);
			}		
		} catch(Exception e) {
			Exception e2 = new Exception(exceptionText("Error parsing group-by-clause", smqlParts[PART_GROUPBY], e));
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		// All combined parts of the ds-etx
		
		if (select != null) {
			// The RowMapper runs last, so select expressions read grouped columns; sum(area) maps
			// to the expression "area_sum" under the name "SUM(area)".
			iter = new RowMapperIterator(iter, select);
			((RowMapperIterator)iter).setDynamicDatatype(true); // Automatic detection of datatypes
		}
 		return iter;
	}
	
	/**
	 * Used only by exceptionText, to shorten the clause quoted in error messages.
	 */
	private String compact(String s) {
		if (s != null) {
			s = StringUtil.replaceWhiteSpaces(s);
			s = StringUtil.replaceAll(s.trim(),"  "," ");
		}
		return s;
	}
	
	/**
	 * Example: "a as x inner join b on x.id=b.id" yields the entries {"a as x", INNER_JOIN} and
	 * {"b on x.id=b.id", NO_JOIN}. Each entry's joinType describes the join to the entry after it.
	 */
	private String parseFrom(String s) throws Exception {
		Vector<DatasourceJoin> joinList = new Vector<DatasourceJoin>();
		Matcher m = splitFromPattern.matcher(s);
		String rest = null;
// split into joinList
		while (m.matches()) {
			rest = null;
			DatasourceJoin join = new DatasourceJoin();
			join.value = m.group(1);
			joinList.add(join);
	 	    m.group(3);
 			if (m.group(2) != null && !m.group(2).trim().equals("")) { // inner join
 				join.joinType = DatasourceJoin.INNER_JOIN; 
 				rest = m.group(3);
 			} else if (m.group(4) != null && !m.group(4).trim().equals("")){ // left outer-join
 				join.joinType = DatasourceJoin.OUTER_JOIN;
 				rest = m.group(5);
 			} else if (m.group(6) != null && !m.group(6).trim().equals("")){ // inner-command-join
 				join.joinType = DatasourceJoin.INNER_COMMAND_JOIN;
 				rest = m.group(7);
 			} else if (m.group(8) != null && !m.group(8).trim().equals("")){ // outer-command-join 
 				join.joinType = DatasourceJoin.OUTER_COMMAND_JOIN;
 				rest = m.group(9);
 			} else join.joinType = DatasourceJoin.NO_JOIN;
 			// The last datasource has no join keyword after it, so rest stays null and the loop
 			// ends.
 			if (rest == null) break; // No more joins
 			m = splitFromPattern.matcher(rest);
 		}
// build from-part from joinList
 			
		m = dsCommandUsePattern.matcher(joinList.get(0).value);
 					
 		String ds1 = null;
 		if (m.matches()) {
 			String ds = m.group(1);
 			String alias   = m.group(2);
 			String command = m.group(3);
 			String parms = m.group(4);
 					
 			// Without a command, "a as x" becomes "PrefixColumns(a, 'x.')".
 			if (command == null || command.trim().equals("")) ds1 = aliasDatasource(joinList.elementAt(0).value);
 			else ds1 = parseReadCommandUse(ds, alias, command, parms);
 		} else throw new Exception("Error in from-clause '"+joinList.get(0).value+"'");
		return buildFromExpr(ds1, joinList.get(0).joinType, 0, joinList);
	}
	
	/**
	 * Recursively folds joinList into a left-deep expression: ds1 is everything joined so far, and
	 * joinType says how element index+1 is attached. The example from parseFrom gives
	 * "JoinInner(PrefixColumns(a, 'x.'),b,'x.id=b.id')".
	 */
	public String buildFromExpr(String ds1, int joinType, int index, Vector<DatasourceJoin> joinList) throws Exception {
		String ds2 = null;
		// Base case: once the last element is consumed, the accumulated expression is the result.
		if (index >= joinList.size()-1) return ds1;
		DatasourceJoin nextJoin = joinList.elementAt(index+1);
		switch (joinType) {
		case DatasourceJoin.INNER_JOIN:
		case DatasourceJoin.OUTER_JOIN:	{
			boolean isInnerJoin = joinType == DatasourceJoin.INNER_JOIN;
			Matcher m = onPattern.matcher(nextJoin.value);
			String f = null;
			String pred = "true";
			if (m.matches()) {
				ds2  = aliasDatasource(m.group(1));
				pred = m.group(2);
			} else ds2 = aliasDatasource(nextJoin.value);
					
			// The predicate is embedded in a single-quoted argument, so its single quotes become
			// double quotes; without an on part it stays "true".
			pred = StringUtil.replaceAll(pred, "'", "\""); // replace quotes with double quotes
					
			if (isInnerJoin) {
				f = buildFromExpr("JoinInner("+ds1+","+ds2+",'"+pred+"')", nextJoin.joinType, index+1, joinList);
			} else {
				f = buildFromExpr("JoinOuter("+ds1+","+ds2+",'"+pred+"')", nextJoin.joinType, index+1, joinList);
			}
			return f;
		}
		case DatasourceJoin.INNER_COMMAND_JOIN:
		case DatasourceJoin.OUTER_COMMAND_JOIN:	{
			boolean isInnerJoin = joinType == DatasourceJoin.INNER_COMMAND_JOIN;
			Matcher m = this.dsCommandUseOnPattern.matcher(nextJoin.value);
			String f = null;
			if (m.matches()) {
				String ds2v     = m.group(1);
				String alias   = m.group(2);
				String command = m.group(3);
				String keyList = m.group(4);
				String predicate = m.group(5);
			
				// The command join's expression becomes the new left side for the next element.
				f = buildFromExpr(parseJoinCommandUseOn(isInnerJoin, ds1, ds2v, alias, command, keyList, predicate), nextJoin.joinType, index+1, joinList);
				return f;
			} else {
				if(isInnerJoin) throw new Exception("Syntax error in inner-join-command '"+nextJoin.value+"'");
				else throw new Exception("Syntax error in left-outer-join-command '"+nextJoin.value+"'");
			}
		}
		// Reached for NO_JOIN, and then yields an empty expression.
		default:
			return "";
		}
	}
	

	/**
	 * parse a join and build the corresponding ds-expression
	 * @param isInner inner or left outer-join
	 * @param ds1 left part of the join. This is already a ds-expression
	 * @param ds2 right part of the join. 
	 * @param alias
	 * @param command to execute for the join
	 * @param keyList
	 * @param pred
	 * @return the JoinCommand ds-expression
	 * @throws Exception
	 */
	private String parseJoinCommandUseOn(boolean isInner, final String ds1, final String ds2, final String alias, final String command, final String keyList, final String pred) throws Exception {
		// Produces JoinCommand(ds1, ds2, 'command', 'innerjoin' or 'outerjoin', 'alias',
		// 'predicate', name/value pairs), with the use values passed on as unevaluated expression
		// text.
		String result = "";
		String a   = alias   == null ? "" : alias;
		String p   = pred    != null ? StringUtil.replaceAll(pred, "'", "\"") : "";
		if (isInner) {
			result = "JoinCommand("+ds1+","+ds2+",'"+command+"','"+"innerjoin"+"','"+a+"','"+p+"'"+createParameterList(keyList, false)+")";
		} else {
			result = "JoinCommand("+ds1+","+ds2+",'"+command+"','"+"outerjoin"+"','"+a+"','"+p+"'"+createParameterList(keyList, false)+")";
		}
		return result;
	}

	/**
	 * parse a read command and build the corresponding ds-expression
	 * @param ds
	 * @param alias
	 * @param command
	 * @param keyList
	 * @return the Read ds-expression, prefixed with the alias if one is given
	 * @throws Exception
	 */
	
	private String parseReadCommandUse(String ds, String alias, String command, String keyList) throws Exception {
		// Use values are evaluated now to strings, unlike command joins; an alias wraps the Read
		// in PrefixColumns so columns get the "alias." prefix.
		String result = "";
		String a = alias;
		a = alias   == null ? "" : alias;
		result = "Read("+ds+",'"+command+"'"+createParameterList(keyList, true)+")";
		
		if (a != null && !a.trim().equals("")) result = "PrefixColumns("+result+",'"+a+".')";
		return result;
	}
	
	/**
	 * 
	 * @param keyList
	 * @param doEvaluate false when creating the ds-expression, then the expressions are passed on unevaluated
	 * @return the parameter list as name/value pairs, each preceded by a comma
	 * @throws Exception
	 */
	private String createParameterList(String keyList, boolean doEvaluate) throws Exception {
		try {
			String result = "";
			// Reuses the select-list parser, so "expr as name" items become name/value pairs;
			// names come back lower-cased.
			RowMapper rowMapper = createRowMapper(keyList);
			Vector<ColumnMapper> colMap = rowMapper.getColumnMappers();
			for(int i=0; i<colMap.size(); i++) {
				String expr = StringUtil.replaceAll(colMap.get(i).getExpressionString(), "'", "\"");
				String name = StringUtil.replaceAll(colMap.get(i).getName(), "'", "\"");
				// A bbox parameter is expanded into four bound parameters computed by Xmin, Ymin,
				// Xmax and Ymax of the same expression.
				if (name.equalsIgnoreCase("bbox")) {
					// split into MIN_X_WC, MIN_Y_WC, MAX_X_WC, MAX_Y_WC
					String x1 = ",'MIN_X_WC', '"+evaluate("Xmin("+expr+")", doEvaluate)+"'";
					String y1 = ",'MIN_Y_WC', '"+evaluate("Ymin("+expr+")", doEvaluate)+"'";
					String x2 = ",'MAX_X_WC', '"+evaluate("Xmax("+expr+")", doEvaluate)+"'";
					String y2 = ",'MAX_Y_WC', '"+evaluate("Ymax("+expr+")", doEvaluate)+"'";
					result = result+x1+y1+x2+y2;
				} else {
					result = result+",'"+name+"','"+evaluate(expr, doEvaluate)+"'";
				}
			}
			return result;
		} catch(Exception e) {
			Exception e2 = new Exception(exceptionText("Error parsing use-clause", keyList, e));
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}
	
	/**
	 * Evaluates expr as a StringExpression only when doEvaluate is set; otherwise it returns the
	 * text unchanged.
	 */
	private String evaluate(String expr, boolean doEvaluate) throws Exception {
		if (doEvaluate) {
			StringExpression e = new StringExpression(expr);
			return e.evaluate();
		} else return expr;
	}
	
	/**
	 * Class to help collect aggregate functions
	 *
	 */
	private class AggregateExpr {
		Function f = null;
		String colName = null;
		String expr = null;
		String defaultName = null;
		/**
		 * Example: ("area", sum, "SUM", "_sum") gives the expression "area_sum" and the default
		 * name "SUM(area)"; a func containing "*" is used as the name itself.
		 */
		public AggregateExpr(String colName, Function f, String func, String suffix) {
			this.colName = colName;
			expr = colName.trim()+suffix;
			this.f = f;
			if(func.contains("*")) defaultName = func;
			else defaultName = func+"("+colName+")";
		}
		public AggregateExpr(String colName, Function f, String expr) {
			this.f = f;
			this.expr = expr;
			this.colName = colName;
			defaultName = colName;
		}
		public String getExpr() {
			return expr;
		}
		public String getColName () {
			return colName;
		}
		public String getDefaultName() {
			return defaultName;
		}
		public Function getFunction() {
			return f;
		}
	}
	/**
	 * Build a row mapper from a smql-colum list 
	 * 
	 * @param columnList this the smql-column list
	 * @return the row mapper defined by the smql-column list
	 * @throws Exception
	 */
	private RowMapper createRowMapper(String columnList) throws Exception {
		// Splits the list at commas that are outside parentheses and quotes, then maps each item.
		// The index runs to length inclusive so the last item is flushed. "concat(a, b) as c,
		// 'x,y' as d" yields two columns.
		RowMapper rowMapper = new RowMapper();
		int count = 0;
		StringBuffer sb = new StringBuffer();
		Vector<String> columnPrefix = new Vector<String>(); // with .*-part
		boolean literalInProgress = false;
		char quoteType = ' ';
		for (int i=0; columnList!=null && i <= columnList.length(); i++) {
			if ((i == columnList.length()) || ((columnList.charAt(i) == ',') && !literalInProgress && count == 0)) {
		// building column mapper from string builder
				ColumnMapper colMap = null;
				String[] s2 = splitCaseInsensitive(sb.toString().trim(), "\\s+as\\s+");
				s2[0] = s2[0].trim();
				String name = null;
				String expr = null;
	 			boolean useAlias = false;
	 			expr = s2[0];
				if (s2.length == 2) { name = s2[1].toLowerCase(); useAlias = true;}
				else name = s2[0].toLowerCase();
				// "r.*" adds the prefix "r." for dynamic columns; a bare "*" leaves an empty
				// prefix, which is not added.
				if (s2[0].endsWith(".*")) { // dynamic colume to map
					String prefix = s2[0].substring(0, s2[0].length()-1);
					if (prefix.length() > 0) columnPrefix.add(prefix.trim());
				} else {
					// aggregate function to parse
					Matcher m = this.aggregateFuncPattern.matcher(expr);
					if (m.matches()) { // group(1) = count, group(2) = sum, group(3) = avg, group(4) = min, group(5) = max, group(6) = st_union
						String defaultName = null;
						AggregateExpr aExpr = null;
						
						if (m.group(1) != null) { // count aggregate
							defaultName = "COUNT("+m.group(1)+")";
							// count(*) reads the grouped column "count" under the name "COUNT(*)"
							// and adds no entry to aggregateFunctions.
							if (m.group(1).trim().equals("*")) {
								aExpr = new AggregateExpr("count", null, "COUNT(*)", "");
							} else {
								aExpr = new AggregateExpr(m.group(1), Function.count, "COUNT", "_count");
								aggregateFunctions.add(Function.count);
							}
						} else if (m.group(2) != null) { // sum aggregate
							aExpr = new AggregateExpr(m.group(2), Function.sum, "SUM", "_sum");
							aggregateFunctions.add(Function.sum);
						} else if (m.group(3) != null) {  // average aggregate
							aExpr = new AggregateExpr(m.group(3), Function.avg, "AVG", "_avg");
							aggregateFunctions.add(Function.avg);
						} else if (m.group(4) != null) { // minimum aggregate
							aExpr = new AggregateExpr(m.group(4), Function.max, "MIN", "_min");
							aggregateFunctions.add(Function.min);
						}
						if (m.group(5) != null) {  // maximum aggregate
							aExpr = new AggregateExpr(m.group(5), Function.max, "MAX", "_max");
							aggregateFunctions.add(Function.max);
						} else if (m.group(6) != null) { // st_union aggregate
							aExpr = new AggregateExpr(m.group(6), Function.union, "ST_UNION", "_union");
							aggregateFunctions.add(Function.union);
						} else if (m.group(7) != null) { // st_convexhull aggregate
							aExpr = new AggregateExpr(m.group(7), Function.convex, "ST_CONVEXHULL", "_convex");
							aggregateFunctions.add(Function.convex);
						} else if (m.group(8) != null) { // st_concavehull aggregate
							// "geom, 0.3" sets alpha 0.3 and reads the column "geom_concave".
							String[] s3 = m.group(8).split(",");
							if (s3.length > 1) concaveHullAlfa = Double.parseDouble(s3[1].trim());
							aExpr = new AggregateExpr(s3[0], Function.convex, "ST_CONCAVEHULL", "_concave");
							aggregateFunctions.add(Function.concave);
						} else if (m.group(9) != null) { // concat
							aExpr = new AggregateExpr(m.group(9), Function.concat, "CONCAT", "_concat");
							aggregateFunctions.add(Function.concat);
						} else if (m.group(10) != null) { // concat_distinct
							aExpr = new AggregateExpr(m.group(10), Function.concatdistinct, "CONCAT_DISTRINCT", "_concatdist");
							aggregateFunctions.add(Function.concatdistinct);
						}
						// An explicit alias wins over the generated name.
						if (!useAlias) name = aExpr.getDefaultName();
						expr = aExpr.getExpr();
						aggregateColumnList.add(aExpr.getColName());
					}
					colMap = new ColumnMapper(name, expr, 5, null);
					rowMapper.add(colMap);
				}
				sb = new StringBuffer();
			} else {
		// building the string builder to parse as ColumnMapper
				sb.append(columnList.charAt(i));
				// Parenthesis depth; commas only split items at depth 0.
				if (columnList.charAt(i) == '(') count++;
				else if (columnList.charAt(i) == ')') count--;
				else if (columnList.charAt(i) == '"' || columnList.charAt(i) == '\'') {
					// Inside a literal, only the quote character that opened it can close it, so
					// "it's" inside double quotes does not end the literal.
					if (!literalInProgress) {
						literalInProgress = true;
						quoteType = columnList.charAt(i);
					} else if (columnList.charAt(i) == quoteType) literalInProgress = false;
				}
			}
		}
		// Prefixes are set only when at least one "x.*" item was seen.
		if (columnPrefix.size() > 0) rowMapper.setDynamicColumnNamePrefix(columnPrefix);
		return rowMapper;
	}

	/**
	 * "a as x" becomes "PrefixColumns(a, 'x.')"; text without " as " is returned trimmed.
	 */
	private String aliasDatasource(String ds) {
		String s[] = splitCaseInsensitive(ds,"\\s+as\\s+");
		if (s.length > 1) return"PrefixColumns("+s[0].trim()+", '"+s[1].trim()+".')";
		else return s[0].trim();
	}

	/**
	 * Compiles the splitter on every call; Pattern.split drops trailing empty strings.
	 */
	private String[] splitCaseInsensitive(String s, String splitter) {
		Pattern p = Pattern.compile(splitter,Pattern.CASE_INSENSITIVE);
		return p.split(s);
	}
	
	/**
	 * Builds "text 'clause': cause message" plus a newline, so nested wrappers chain the messages
	 * of all levels.
	 */
	private String exceptionText(String text, String smql, Exception e) {
		if (smql != null) smql = " '"+compact(smql)+"'"; else smql = "";
		String etxt = e == null ? "" : ": "+e.getMessage(); 
		return text+smql+etxt+"\n";
	}
	/**
	 * value holds the datasource text of one from-clause element, and joinType the join linking it
	 * to the next element.
	 */
	private class DatasourceJoin {
		public static final int NO_JOIN = 0;
		public static final int INNER_JOIN = 1;
		public static final int OUTER_JOIN = 2;
		public static final int INNER_COMMAND_JOIN = 3;
		public static final int OUTER_COMMAND_JOIN = 4;
		
		public int joinType = NO_JOIN;
		String value = null;
	}
	
	/**
	 * Calls parse directly, without iterating, on a sample statement.
	 */
	public static void main(String[] arg) throws Exception {
		SMQLIterator smqlIter = new SMQLIterator("select 'abc' as n2 from Geometry('POINT(0 0)') inner join Geometry('POINT(1 1)') join Geometry('POINT(2 2)')", null);
		smqlIter.parse();
	}

}
