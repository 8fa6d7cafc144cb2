/*
 * Groups the rows of a base iterator by a key expression built from the group columns and returns
 * one summary row per group through an in-memory spatial iterator. Nothing is read until the first
 * hasNext or next. That first call drains the whole base iterator once, creates a Group for each
 * new key and feeds every row to its group. Each Group holds one statistic object per selected
 * column, chosen from the first row's column metadata. These objects accumulate counts, sums,
 * extremes, string lists or geometry for the one set of requested functions that all groups share.
 * Hull and string-merge settings must be set before that first call, because each group copies
 * them when it is created.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.geodelivery.jap.concavehull.ConcaveHull;
import org.geodelivery.jap.concavehull.SnapHull;

public class GroupIterator implements SpatialIterator {
	private static final String GROUP = "group";	
	private static final String MAX = "max";
	private static final String MIN = "min";
	private static final String AVG = "avg";
	private static final String SUM = "sum";
	private static final String COUNT = "count";	
	private static final String UNION = "union";
	private static final String CONCAVE = "concave";
	private static final String CONVEX = "convex";
	private static final String CONCAT = "concat";
	private static final String CONCATDIST = "concatdist";
	private static final String STRING_MERGE_SEPARATOR = ", ";
	
	public static enum Function { count, sum, avg, min, max, union, concave, convex, concat, concatdistinct };
	public static enum ConcaveHullAlgorithm { PkeEll, SnapHull };
	
	/**
	 * Key expression in text form: the group columns joined with +';'+, or '*' when no group
	 * column is given, so that all rows fall into one group.
	 */
	private String groupExprString = null;
	private StringExpression groupExpr = null;	
	private String geoColumn = null;
	private Iterator baseIterator = null;
	private boolean allColumns = false;
	/**
	 * Built lazily from the group rows on the first hasNext or next; it is null before that and
	 * after close.
	 */
	private MEMSpatialIterator groupIterator = null;
	/**
	 * Maps each evaluated key to its accumulator. Hashtable enumeration order is unspecified, so
	 * output rows come in no guaranteed order.
	 */
	private Hashtable<String, Group> groups = new Hashtable<String, Group>();
	private String[] groupColNames = null;	
	/**
	 * Lowercased names from the column list, or the first row's trimmed names when the list is
	 * '*'.
	 */
	private Vector<String> colNames = new Vector<String>();
	/**
	 * Metadata of the selected columns as found in the first row; it is cached and passed to every
	 * Group.
	 */
	private Vector<ColumnMetadata> colMetadata = null;	
	/**
	 * Functions applied to every selected column; the same set instance is handed to each Group
	 * and each stat.
	 */
	private HashSet<GroupIterator.Function> functions = new HashSet<GroupIterator.Function>();
	private double concaveHullAlpha = 0.5;
	private GroupIterator.ConcaveHullAlgorithm concaveHullAlgorithm = GroupIterator.ConcaveHullAlgorithm.PkeEll;	
	private String stringMergeSeparator = STRING_MERGE_SEPARATOR;
	private boolean stringMergeSortDistinct = false;
	
	/**
	 * A null function set leaves the empty default. With an empty set the output holds only the
	 * group, group-column and count values.
	 */
	public GroupIterator(Iterator baseIterator, String[] groupCol, String columnList, HashSet<GroupIterator.Function> functions) throws Exception {
		if (functions!=null) {
			this.functions = functions;
		}
		buildGroupExpression(groupCol);
		this.groupColNames = groupCol;			
		if (this.groupExprString==null || this.groupExprString.equals(""))	this.groupExprString = "''";
		this.baseIterator = baseIterator;
		parseColumnList(columnList);
	}
	
	public GroupIterator(Iterator baseIterator, String[] groupCol, String columnList, String functionList) throws Exception {
		// Delegates with a null set so that the function list is parsed only after parseColumnList
		// has run; the default-all case needs allColumns and colNames to be known.
		this(baseIterator, groupCol, columnList, (HashSet<GroupIterator.Function>) null);
		parseFunctionList(functionList);		
	}
	
	/**
	 * Takes effect only if called before the first hasNext or next, because geometry stats copy
	 * the alpha when their group is created.
	 */
	public void setConcaveHullAlpha(double alpha) {
		this.concaveHullAlpha = alpha;
	}
	
	public double getConcaveHullAlpha() {
		return this.concaveHullAlpha;
	}
	
	public GroupIterator.ConcaveHullAlgorithm getConcaveHullAlgorithm() {
		return this.concaveHullAlgorithm;
	}
	
	/**
	 * Like the alpha, this is copied into each group on creation, so it must be set before
	 * iteration starts.
	 */
	public void setConcaveHullAlgorithm(GroupIterator.ConcaveHullAlgorithm algo) {
		this.concaveHullAlgorithm = algo;
	}
	
	/**
	 * Copied into the string, numeric and timestamp stats of each new group; it must be set before
	 * the first hasNext or next.
	 */
	public void setStringMergeSeparator(String sep) {
		this.stringMergeSeparator = sep;
	}
	
	public String getStringMergeSeparator() {
		return this.stringMergeSeparator;
	}
	
	public void setStringMergeSortDistinct(boolean sortDistinct) {
		this.stringMergeSortDistinct = sortDistinct;
	}
	
	public boolean getStringMergeSortDistinct() {
		return this.stringMergeSortDistinct;
	}	
		
	/**
	 * Trims each group column in place, so the caller's array is changed, and joins the names into
	 * one expression text. For example, {"region", " type"} gives region+';'+type.
	 */
	private void buildGroupExpression(String[] groupCol) throws Exception {
		for (int i=0; groupCol!=null && i<groupCol.length; i++) {
			if (groupCol[i]!=null) {
				groupCol[i] = groupCol[i].trim();
				if (i==0) this.groupExprString = groupCol[i];
				else	this.groupExprString += "+';'+"+groupCol[i];
			}
		}
		// With no usable group column, the literal '*' puts every row into a single group.
		if (this.groupExprString==null)	this.groupExprString = "'*'";
		this.groupExpr = new StringExpression(this.groupExprString);
	}
	
	private void parseFunctionList(String functionList) throws Exception {
		this.functions = new HashSet<GroupIterator.Function>();
		String[] func = functionList==null ? null : functionList.split(",");
		// A null list with selected columns turns on every function except convex and concave.
		// With neither a list nor any columns, the set stays empty.
		if (func==null && (allColumns || this.colNames.size()>0)) {
			functions.add(GroupIterator.Function.count);
			functions.add(GroupIterator.Function.sum);
			functions.add(GroupIterator.Function.avg);
			functions.add(GroupIterator.Function.min);
			functions.add(GroupIterator.Function.max);
			functions.add(GroupIterator.Function.concat);
			functions.add(GroupIterator.Function.concatdistinct);
			functions.add(GroupIterator.Function.union);			
		}
		else 
			for (int i=0; func!=null && i<func.length; i++) {
				// Names are trimmed and lowercased to match the enum constants, so ' SUM ' is
				// accepted, and empty items such as the middle one in 'sum,,max' are skipped.
				func[i] = (func[i]==null ? null : func[i].trim().toLowerCase());
				if (func[i]!=null && !func[i].equals(""))	{
					try {
						functions.add(GroupIterator.Function.valueOf(func[i]));						
					}
					catch(Exception e) {
						// Enum.valueOf throws IllegalArgumentException for a name such as
						// 'median'; it is rethrown with that name in the message.
						throw new Exception("Unknown aggregate function '"+func[i]+"': "+e.getMessage());
					}
				}
			}
	}
	
	/**
	 * A null list selects no columns, and '*' defers naming until the first row is read. Otherwise
	 * each name is trimmed and lowercased, and blank names are ignored.
	 */
	private void parseColumnList(String columnList) {
		if (columnList!=null) {
			columnList = columnList.trim();
			this.allColumns = columnList.equals("*");
			if (!this.allColumns) {
				String[] cn = columnList==null ? null : columnList.split(",");
				if (cn!=null)
					for (String n : cn) if (n!=null && !n.equals("")) this.colNames.add(n.trim().toLowerCase()); 
			}
		}
	}

	/**
	 * Releases both iterators if the object is collected without an explicit close.
	 */
	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}
	
	/**
	 * Fields are nulled, so a second call does nothing. A later hasNext finds no base iterator,
	 * builds nothing and returns false.
	 */
	public void close() throws Exception {
		if (baseIterator!=null)	{ baseIterator.close(); baseIterator = null; }
		if (groupIterator!=null)	{ groupIterator.close(); groupIterator = null; }
		if (groups==null)	return;
		Enumeration<Group> iter = groups.elements();
		while (iter.hasMoreElements())	{
			Group grp = iter.nextElement();
			// Drops each group's references before the table itself is cleared.
			grp.remove();
		}
		groups.clear();
		groups = null;
	}

	/**
	 * Rewinds only the grouped output. Before the first hasNext or next there is nothing to
	 * rewind, and the base iterator is never scanned again.
	 */
	public void reset() throws Exception {
		if (groupIterator!=null)	groupIterator.reset();
	}

	public boolean hasNext() throws Exception {
		checkAndCreateGroupIterator();
		return (this.groupIterator==null ? false : groupIterator.hasNext());
	}

	/**
	 * Returns null instead of throwing when no group row remains.
	 */
	public Object next() throws Exception {
		checkAndCreateGroupIterator();
		if (hasNext())	return groupIterator.next();
		return null;
	}

	public String getGeoColumn() {
		return this.geoColumn;
	}

	private void checkAndCreateGroupIterator() throws Exception {
		if (this.groupIterator==null)
			createGroupIterator();
	}

	/**
	 * Makes a single pass over the base iterator: rows are routed to groups by key, then one
	 * output row per group is collected into a RowList.
	 */
	private void createGroupIterator() throws Exception {
		if (baseIterator==null)
			return;
		boolean firstRow = true;
		while (baseIterator.hasNext())	{
			Row r = (Row)baseIterator.next();
			// With '*', the first row supplies the column names before any metadata is gathered
			// from it.
			if (firstRow) { if (allColumns) getColNames(r); firstRow = false; }
			String group = groupExpr.evaluate(r);									
			Group grp = this.groups.get(group);
			if (grp==null) {
				// Group column values are captured as text from the first row of each group; a
				// group column missing from that row stays null.
				String[] groupColValue = this.groupColNames==null ? null : new String[this.groupColNames.length];
				for (int i=0; this.groupColNames!=null && i<this.groupColNames.length; i++)	if (this.groupColNames[i]!=null && r.columnExists(this.groupColNames[i]))	groupColValue[i] = r.column(this.groupColNames[i]).toString();
				// Hull and merge settings are copied now, so later setter calls do not affect
				// groups that already exist.
				grp = new Group(group, this.groupColNames, groupColValue, getColMetadata(r), this.functions, this.concaveHullAlgorithm, this.concaveHullAlpha, this.stringMergeSeparator, this.stringMergeSortDistinct);
				groups.put(group, grp);
			}
			grp.update(r);
		}

		// All group rows share one layout, so the list is created from the metadata of the first
		// row. An empty base iterator yields no groups, and the list stays null.
		RowList groupRowList = null;
		Enumeration<Group> iter = groups.elements();
		while (iter.hasMoreElements()) {
			Group grp = iter.nextElement();
			Row r = grp.getGroupRow();
			if ((r!=null) && (groupRowList==null))
				groupRowList = r.getMetadata().createRowList();
			groupRowList.add(r);
		}
		groupIterator = new MEMSpatialIterator(groupRowList, this.getGeoColumn(), true);
	}

	/**
	 * Built once from the first row. Selected names not found in that row are left out, so later
	 * rows are read only for the columns the first row had.
	 */
	private Vector<ColumnMetadata> getColMetadata(Row r) {
		if (colMetadata==null) {
			colMetadata = new Vector<ColumnMetadata>();
			for (String name : colNames)
				if (r.columnExists(name)) {
					colMetadata.add(r.column(name).getMetadata());
				}
		}
		return colMetadata;
	}

	/**
	 * Names keep their original case here, unlike names from an explicit list, which are
	 * lowercased.
	 */
	private void getColNames(Row r) {
		for (int i=0; i<r.size(); i++)	{
			Column c = r.column(i);
			colNames.add(c.getName().trim());
		}		
	}

	/**
	 * Builds an output column name; for example, pop and sum give pop_sum.
	 */
	private String getName(String baseName, String suffix) {
		return baseName+"_"+suffix;
	}

	/**
	 * Accumulates one key's rows. Its output layout is fixed by the shared column metadata and
	 * function set, so every group produces rows of the same shape.
	 */
	private class Group {
		private String     groupName = null;		
		/**
		 * Rows routed to this group, including rows whose selected columns are null; per-column
		 * counts exclude nulls.
		 */
		private long						count = 0;
		private double 				 concaveHullAlpha = 0.5;
		private GroupIterator.ConcaveHullAlgorithm concaveHullAlgorithm = GroupIterator.ConcaveHullAlgorithm.PkeEll;
		private String stringMergeSeparator = GroupIterator.STRING_MERGE_SEPARATOR;
		private boolean stringMergeSortDistinct = false;
		private String[] groupColName = null;
		private String[] groupColValue = null;	
		private HashSet<GroupIterator.Function> functions = null;	
		private Vector<GroupColumnStat> col = new Vector<GroupColumnStat>();
		private RowMetadata groupRowMetadata = null;
		
		public Group(String groupName, String[] groupColName, String[] groupColValue, Vector<ColumnMetadata> columns, 
				         HashSet<GroupIterator.Function> functions, GroupIterator.ConcaveHullAlgorithm concaveHullAlgorithm, 
				         double alpha, String stringMergeSep, boolean stringMergeSortDistinct) {
			this.groupName = groupName;
			this.concaveHullAlpha = alpha;
			this.concaveHullAlgorithm = concaveHullAlgorithm;
			this.groupColName = groupColName;
			this.groupColValue = groupColValue;
			this.stringMergeSeparator = stringMergeSep;
			this.stringMergeSortDistinct = stringMergeSortDistinct;
			this.functions = functions;
			for (ColumnMetadata cm : columns) { addColumn(cm); }
		}

		public void remove() {
			this.groupName = null;
			this.groupColName = null;
			this.groupColValue = null;
			for (GroupColumnStat stat : col) stat.remove();
			this.col.removeAllElements();
			this.col = null;
			this.groupRowMetadata = null;
		}
		
		/**
		 * The stat subtype is chosen from metadata: text, numeric, timestamp, geometry, or a
		 * count-only stat for any other type. Numeric and timestamp stats extend the string stat,
		 * so they can also be concatenated.
		 */
		public void addColumn(ColumnMetadata cm) {		
			if (cm.isAlfanumeric()) {
				GroupIterator.GroupColumnStatString stat = new GroupIterator.GroupColumnStatString(cm.getName(), this.functions);
				stat.setStringMergeSeparator(this.stringMergeSeparator);
				stat.setStringMergeSortDistinct(this.stringMergeSortDistinct);
				this.col.add(stat);
			}
			else if (cm.isNumeric()) {
				GroupIterator.GroupColumnStatDouble stat = new GroupIterator.GroupColumnStatDouble(cm.getName(), this.functions);
				stat.setStringMergeSeparator(this.stringMergeSeparator);
				stat.setStringMergeSortDistinct(this.stringMergeSortDistinct);
				this.col.add(stat);
			}
			// type index 6: timestamp column
			else if (cm.getType().getIndex()==6) {
				GroupIterator.GroupColumnStatTimestamp stat = new GroupIterator.GroupColumnStatTimestamp(cm.getName(), this.functions);
				stat.setStringMergeSeparator(this.stringMergeSeparator);
				stat.setStringMergeSortDistinct(this.stringMergeSortDistinct);
				this.col.add(stat);
			}
			// type index 9: geometry column
			else if (cm.getType().getIndex()==9)	{
				GroupIterator.GroupColumnStatGeometry stat = new GroupIterator.GroupColumnStatGeometry(cm.getName(), this.functions, this.concaveHullAlgorithm, this.concaveHullAlpha);
				this.col.add(stat);
			}
			else {
				GroupIterator.GroupColumnStat stat = new GroupIterator.GroupColumnStat(cm.getName(), this.functions);
				this.col.add(stat);
			}
		}		
				
		/**
		 * Null values are skipped for every column. For text, geometry and other types the count
		 * is increased here. Numeric and timestamp stats increase it in their own update, which
		 * also ignores NaN values.
		 */
		public void update(Row row) {
			count++;			
			for (GroupColumnStat stat : col) {				
				Column c = row.column(stat.getColumnName());
				if (!c.isNull()) {
					// A blank text value is still counted but not stored. For example, 'a', ' ',
					// 'b' give a count of 3 and a concat of 'a, b'.
					if (c.isAlfanumeric()) { stat.update(); stat.toGroupColumnStatString().update(c.toString()); }
					else if (c.isNumeric()) stat.toGroupColumnStatDouble().update(c.toDouble());
					else if (c.isTimestamp()) stat.toGroupColumnStatTimestamp().update(c.toTimestamp());
					else if (c.isGeometry()) { stat.update(); stat.toGroupColumnStatGeometry().update(c.toGeometry()); }
					else stat.update();				
				}
			}
		}
		
		/**
		 * Built once and cached. Column order is group, each group column, count, then for each
		 * stat its count and function outputs.
		 */
		public RowMetadata getGroupRowMetadata() {
			if (this.groupRowMetadata!=null)	return this.groupRowMetadata;
			this.groupRowMetadata = new RowMetadata(0);
			this.groupRowMetadata.add(new ColumnMetadata(GROUP, 5));
			if (this.groupColName!=null)
				for (String n : this.groupColName)
					if (n!=null)	this.groupRowMetadata.add(new ColumnMetadata(n, 5));			
			this.groupRowMetadata.add(new ColumnMetadata(COUNT, 4));
			for (GroupColumnStat stat : col) {
				String baseName = stat.getColumnName();
				if (stat.hasFunction(Function.count))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, COUNT), 4));
				// This is not an else branch because numeric and timestamp stats are also string
				// stats, so they get concat columns too. With the default function list, a numeric
				// pop yields pop_count, pop_concat, pop_concatdist, pop_sum, pop_avg, pop_min and
				// pop_max.
				if (stat instanceof GroupIterator.GroupColumnStatString) {
					if (stat.hasFunction(Function.concat))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, CONCAT), 5));
					if (stat.hasFunction(Function.concatdistinct))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, CONCATDIST), 5));					
				}
				if (stat instanceof GroupIterator.GroupColumnStatDouble) {
					if (stat.hasFunction(Function.sum))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, SUM), 2));
					if (stat.hasFunction(Function.avg))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, AVG), 2));
					if (stat.hasFunction(Function.min))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, MIN), 2));
					if (stat.hasFunction(Function.max))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, MAX), 2));
				}
				else if (stat instanceof GroupIterator.GroupColumnStatTimestamp) {
					if (stat.hasFunction(Function.min))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, MIN), 6));
					if (stat.hasFunction(Function.max))	this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, MAX), 6));
				}
				else if (stat instanceof GroupIterator.GroupColumnStatGeometry) {
					if (stat.hasFunction(Function.union)) this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, UNION), 9));
					if (stat.hasFunction(Function.convex)) this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, CONVEX), 9));
					if (stat.hasFunction(Function.concave)) this.groupRowMetadata.add(new ColumnMetadata(getName(baseName, CONCAVE), 9));
				}
			}
			return this.groupRowMetadata;
		}
		
		/**
		 * Fills a fresh row laid out by getGroupRowMetadata. Each value set here is looked up by a
		 * name added there, so the two methods must change together.
		 */
		public Row getGroupRow() {
			Row r = getGroupRowMetadata().createRow();
			r.column(GROUP).set(this.groupName);
			for (int i=0; this.groupColName!=null && i<this.groupColName.length; i++) {
				if (groupColNames[i]!=null)	r.column(this.groupColName[i]).set(this.groupColValue[i]);
			}
			r.column(COUNT).set(this.count);
			for (GroupColumnStat stat : col) {
				String baseName = stat.getColumnName();
				if (stat.hasFunction(Function.count))	r.column(getName(baseName, COUNT)).set(stat.getCount());
				if (stat instanceof GroupIterator.GroupColumnStatString) {
					if (stat.hasFunction(Function.concat))	r.column(getName(baseName, CONCAT)).set(stat.toGroupColumnStatString().getConcat());
					if (stat.hasFunction(Function.concatdistinct))	r.column(getName(baseName, CONCATDIST)).set(stat.toGroupColumnStatString().getConcatDistinct());
				}
				if (stat instanceof GroupIterator.GroupColumnStatDouble) {
					if (stat.hasFunction(Function.sum))	r.column(getName(baseName, SUM)).set(stat.toGroupColumnStatDouble().getSum());
					if (stat.hasFunction(Function.avg))	r.column(getName(baseName, AVG)).set(stat.toGroupColumnStatDouble().getAvg());
					if (stat.hasFunction(Function.min))	r.column(getName(baseName, MIN)).set(stat.toGroupColumnStatDouble().getMin());
					if (stat.hasFunction(Function.max))	r.column(getName(baseName, MAX)).set(stat.toGroupColumnStatDouble().getMax());
				}
				else if (stat instanceof GroupIterator.GroupColumnStatTimestamp) {
					if (stat.hasFunction(Function.min))	r.column(getName(baseName, MIN)).set(stat.toGroupColumnStatTimestamp().getMin());
					if (stat.hasFunction(Function.max))	r.column(getName(baseName, MAX)).set(stat.toGroupColumnStatTimestamp().getMax());
				}
				else if (stat instanceof GroupIterator.GroupColumnStatGeometry) {
					if (stat.hasFunction(Function.union))	r.column(getName(baseName, UNION)).set(stat.toGroupColumnStatGeometry().getUnion());
					if (stat.hasFunction(Function.convex))	r.column(getName(baseName, CONVEX)).set(stat.toGroupColumnStatGeometry().getConvex());
					if (stat.hasFunction(Function.concave))	r.column(getName(baseName, CONCAVE)).set(stat.toGroupColumnStatGeometry().getConcave());
				}
			}
			return r;
		}
	}	
	
	/**
	 * Base statistic: counts non-null values and reports which functions were requested. It is
	 * used alone for column types that have no other aggregate.
	 */
	private class GroupColumnStat {
		String columnName = null;
		HashSet<GroupIterator.Function> functions;
		
		protected long 							count = 0;
		
		public GroupColumnStat(String columnName, HashSet<GroupIterator.Function> functions) {
			this.functions = functions;
			this.columnName = columnName;
		}
		
		public void remove() {
			this.columnName = null;
			this.functions = null;
		}
		
		public String getColumnName() {
			return this.columnName;
		}
		
		public void update() {
			count++;
		}
		
		public long getCount() { 
			return count;
		}
		
		public boolean hasFunction(GroupIterator.Function func) {
			return this.functions.contains(func);
		}
		
		/**
		 * Used by Group after it has checked the type; calling the wrong cast throws
		 * ClassCastException.
		 */
		public GroupColumnStatString toGroupColumnStatString() { return (GroupIterator.GroupColumnStatString)this; }
		public GroupColumnStatDouble toGroupColumnStatDouble() { return (GroupIterator.GroupColumnStatDouble)this; }
		public GroupColumnStatTimestamp toGroupColumnStatTimestamp() { return (GroupIterator.GroupColumnStatTimestamp)this; }
		public GroupColumnStatGeometry toGroupColumnStatGeometry() { return (GroupIterator.GroupColumnStatGeometry)this; }
	}
	
	/**
	 * Collects the trimmed, non-blank text values in arrival order.
	 */
	private class GroupColumnStatString extends GroupColumnStat {
		private String mergeSeparator = GroupIterator.STRING_MERGE_SEPARATOR;
		private boolean mergeSortDistinct = false;
		Vector<String> values = new Vector<String>();
		
		public GroupColumnStatString(String columnName, HashSet<GroupIterator.Function> functions) {
			super(columnName, functions);
		}
		
		public void setStringMergeSeparator(String sep) {
			this.mergeSeparator = sep;
		}
		
		public void setStringMergeSortDistinct(boolean sortDistinct) {
			this.mergeSortDistinct = sortDistinct;
		}
		
		public void update(String value) {
			if (value!=null)	{
				value = value.trim();
				if (!value.equals(""))
					values.add(value);
			}
		}

		/**
		 * Joins the values in arrival order, keeping duplicates; returns null when nothing was
		 * stored.
		 */
		public String getConcat() {
			if (values.size()<=0)	return null;
			StringBuffer sb = new StringBuffer();
			for (String s : values) { 
				if (sb.length()>0) sb.append(this.mergeSeparator);
				sb.append(s);
			}
			return sb.toString();
		}

		/**
		 * Sorts and deduplicates through a TreeSet in natural String order. For example, 'b', 'a',
		 * 'b' gives 'a, b'.
		 */
		public String getConcatDistinct() {
			if (values.size()<=0)	return null;
			TreeSet<String> sorted = new TreeSet<String>();
			for (String s : values)
				sorted.add(s);
			StringBuffer sb = new StringBuffer();
			java.util.Iterator<String> iter = sorted.iterator();
			while (iter.hasNext()) {
				String s = iter.next();
				if (sb.length()>0) sb.append(this.mergeSeparator);
				sb.append(s);
			}
			return sb.toString();
		}		
	}
		
	/**
	 * Extends the string stat so that a numeric column can also be concatenated as text.
	 */
	private class GroupColumnStatDouble extends GroupIterator.GroupColumnStatString {
		private double	 					sum = Double.NaN;
		private double 					min = Double.NaN;
		private double 					max = Double.NaN;
		
		public GroupColumnStatDouble(String columnName, HashSet<GroupIterator.Function> functions) {
			super(columnName, functions);
		}
		
		/**
		 * NaN inputs are ignored and not counted. Sum starts as NaN, so a group with no values
		 * reports NaN. For example, 3 then 5 give sum 8, min 3 and max 5.
		 */
		public void update(double value) {
			if (!Double.isNaN(value)) {
				update();
				// Stores the double's text form; for example, 2 becomes '2.0'.
				if (hasFunction(GroupIterator.Function.concat) || hasFunction(GroupIterator.Function.concatdistinct))	super.update(value+"");
				// Sum is tracked whenever avg is requested, even if sum itself is not output.
				if (hasFunction(GroupIterator.Function.sum) || hasFunction(GroupIterator.Function.avg))	{
					if (Double.isNaN(sum))	sum = value;
					else sum += value;
				}
				if (hasFunction(GroupIterator.Function.min) && (Double.isNaN(min) || value<min))	min = value;
				if (hasFunction(GroupIterator.Function.max) && (Double.isNaN(max) || value>max))	max = value;				
			}
		}
		
		public double getMin() { return min; }
		public double getMax() { return max; }
		public double getSum() { return sum; }
		/**
		 * Returns NaN when avg was not requested or when no value arrived.
		 */
		public double getAvg() {
			// For example values 2 and 4 plus a null give 6 / 2 = 3.
			if (count>0 && !Double.isNaN(sum) && hasFunction(GroupIterator.Function.avg))	return sum/count;
			return Double.NaN;
		}
	}
	
	/**
	 * Tracks the earliest and latest timestamps, and reuses the string stat for concatenation
	 * through Timestamp.toString.
	 */
	private class GroupColumnStatTimestamp extends GroupIterator.GroupColumnStatString {
		private Timestamp			min = null;
		private Timestamp			max = null;
		
		public GroupColumnStatTimestamp(String columnName, HashSet<GroupIterator.Function> functions) {
			super(columnName, functions);
		}
		
		public void remove() {
			super.remove();
			this.min = null;
			this.max = null;
		}
		
		public void update(Timestamp value) {
			if (value!=null)	{
				update();
				if (hasFunction(GroupIterator.Function.concat) || hasFunction(GroupIterator.Function.concatdistinct))	super.update(value+"");
				// before and after are strict comparisons, so a later equal value leaves the
				// stored extreme unchanged.
				if (hasFunction(GroupIterator.Function.min) && (min==null || value.before(min)))	min = value;
				if (hasFunction(GroupIterator.Function.max) && (max==null || value.after(max)))	max = value;
			}
		}

		public Timestamp getMin() {
			return min;
		}

		public Timestamp getMax() {
			return max;
		}
	}
	
	/**
	 * Folds geometries into a union and gathers their vertices for the convex and concave hulls.
	 */
	private class GroupColumnStatGeometry extends GroupIterator.GroupColumnStat {
		private Geometry 				  geometry = null;
		private Vector<Coordinate>  coordinates = new Vector<Coordinate>();
		private double 								concaveHullAlpha = 0.5;
		private GroupIterator.ConcaveHullAlgorithm concaveHullAlgorithm = GroupIterator.ConcaveHullAlgorithm.PkeEll;		
		
		public GroupColumnStatGeometry(String columnName, HashSet<GroupIterator.Function> functions, GroupIterator.ConcaveHullAlgorithm concaveHullAlgorithm, double concaveHullAlpha) {
			super(columnName, functions);
			this.concaveHullAlpha = concaveHullAlpha;
			this.concaveHullAlgorithm = concaveHullAlgorithm;
		}
		
		public void remove() {
			super.remove();
			this.geometry = null;
			this.coordinates.removeAllElements();
			this.coordinates = null;
		}
		
		public void update(Geometry value) {
			// Invalid geometries are dropped here, although Group.update has already counted them.
			if (value!=null && value.isValid()) {
				if (hasFunction(GroupIterator.Function.union))	{
					// The union is folded pairwise as rows arrive, so its cost grows with the
					// merged shape.
					this.geometry = (this.geometry==null ? value : this.geometry.union(value));
				}
				if (hasFunction(GroupIterator.Function.concave) || hasFunction(GroupIterator.Function.convex)) 	{
					// Every vertex is kept, duplicates included, for the hull methods.
					for (Coordinate c : value.getCoordinates()) this.coordinates.add(c); 
				}
			}
		}
		
		public Geometry getUnion() {
			return this.geometry;
		}
		
		public Geometry getConvex() {
			if (!hasFunction(GroupIterator.Function.convex) || this.coordinates==null || this.coordinates.size()<=0)	return null;
			// Uses a default floating PrecisionModel and SRID 0 for the point set.
			PrecisionModel pm = new PrecisionModel ();
			com.vividsolutions.jts.geom.GeometryFactory gFact = new GeometryFactory(pm, 0);
	    Coordinate[] ca = new Coordinate[this.coordinates.size()];
	    int i=0;
	    for (Coordinate c : this.coordinates) ca[i++] = c;
	    Geometry multiPoint = gFact.createMultiPoint(ca);
	    // JTS convexHull returns a Point or LineString when the points are too few or collinear,
	    // so the result is not always a Polygon.
	    return multiPoint.convexHull();
		}
		
		public Geometry getConcave() {
			if (!hasFunction(GroupIterator.Function.concave) || this.coordinates==null || this.coordinates.size()<=0)	return null;
			PrecisionModel pm = new PrecisionModel ();
			com.vividsolutions.jts.geom.GeometryFactory gFact = new GeometryFactory(pm, 0);
	    Coordinate[] ca = new Coordinate[this.coordinates.size()];
	    int i=0;
	    for (Coordinate c : this.coordinates) ca[i++] = c;
	    Geometry multiPoint = gFact.createMultiPoint(ca);
	    // With fewer than three points, including repeated vertices, no hull is attempted and the
	    // points themselves are returned.
	    if (multiPoint.getNumGeometries()<3)	return multiPoint;
	    if (this.concaveHullAlgorithm==GroupIterator.ConcaveHullAlgorithm.PkeEll)	{
		    // Uses the MED threshold heuristic with the configured alpha; any other algorithm
		    // value falls through to SnapHull.
		    ConcaveHull ch = new ConcaveHull(ConcaveHull.ThresholdHeuristic.MED, this.concaveHullAlpha);	    
		    return ch.transform(multiPoint);
	    }
	    else {
		    SnapHull ch = new SnapHull(); 
		    return ch.transform(multiPoint);
	    }
		}		
	}
}
