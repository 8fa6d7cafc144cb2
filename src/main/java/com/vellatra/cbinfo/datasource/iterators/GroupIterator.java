/*
 * Groups the rows of a base iterator by the string value of a group expression and yields one
 * summary row per group. Each summary row carries per-column aggregates such as counts, sums,
 * averages, extremes, string concatenation, first and last values, and geometry unions and hulls.
 * The first hasNext or next drains the base iterator and routes each row to a Group keyed by the
 * evaluated expression; each Group keeps one stat object per aggregated column, chosen by column
 * type, and updates it row by row. When the base is exhausted, every Group builds its output row,
 * and those rows are served from an in-memory spatial iterator. Column metadata is taken once from
 * the first row and shared by all groups, so every group row has the same layout.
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

/**
 * Holds all groups in memory until close, so memory grows with the number of distinct group keys
 * and, for concat, union and hull functions, with the number of values per group.
 */
public class GroupIterator implements SpatialIterator {

	/**
	 * Names are parsed with Function.valueOf after lowercasing, so list entries must match these
	 * constants, e.g. ConcatDistinct works but concatdist fails even though concatdist is the
	 * output suffix.
	 */
	public static enum Function { count, sum, avg, min, max, union, concave, convex, concat, concatdistinct, first, last }

	/**
	 * Chooses the library used by getConcave; only PkeEll takes the alpha value.
	 */
	public static enum ConcaveHullAlgorithm { PkeEll, SnapHull }

	/**
	 * Fixed column names and suffixes of the result rows; aggregate columns are named
	 * column_suffix by getName, e.g. price with SUM becomes price_sum.
	 */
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
	private static final String FIRST = "first";
	private static final String LAST = "last";

	private static final String STRING_MERGE_SEPARATOR = ", ";

	//
	// Parameters about the function to apply. They are initiated in constructor
	//

	// How the rows is grouped
	private String groupExprString = null;
	/**
	 * Compiled from groupExprString in buildGroupExpression and evaluated once per base row to get
	 * the group key.
	 */
	private StringExpression groupExpr = null;

	// The name used for the geometry column of groupIterator
	private String geoColumn = null;

	// A reference to the baseIterator
	private Iterator baseIterator = null;

	// Indicate wheater the group should be extended with all columns in baseIterator
	private boolean allColumns = false;

	// The iterator used to iterate the group rows
	private MEMSpatialIterator groupIterator = null;

	// The hastable with all Group's. Each groups contains statistics about each columns in row't being grouped
	private Hashtable<String, Group> groups = new Hashtable<String, Group>();

	// Name of the column(s) being used as group by expression
	private String[] groupColNames = null;

	// The names of the columns in baseIterator being grouped
	private Vector<String> colNames = new Vector<String>();

	// The column metadata about colNames, built from the first row
	private Vector<ColumnMetadata> colMetadata = null;

	// The functions (min, max, average, etc) to apply to each column.
	private HashSet<Function> functions = new HashSet<Function>();

	// Paramters passed to concave hull algorithm
	private double concaveHullAlpha = 0.5;
	private ConcaveHullAlgorithm concaveHullAlgorithm = ConcaveHullAlgorithm.PkeEll;

	// Parameters passed to group column stat string merger
	private String stringMergeSeparator = STRING_MERGE_SEPARATOR;
	private boolean stringMergeSortDistinct = false;

	/**
	 * Create a GroupIterator with column name list and function list as string.
	 * The column name list is a comma separated value fx: id, name,site. The function list is a comma
	 * separator value of values in GroupIterator.Function enum (count, sum, avg, min, max, union, concave, convex, concat, concatdistinct, first, last).
	 * If columnList is * allColumns is set and all columns in baseIterator is used.
	 * If functionList is null a default set of functions is used (see parseFunctionList)
	 *
	 * @param baseIterator
	 * @param groupCol the column(s) to base the group by on
	 * @param columnList column names to group - Set to * to use all
	 * @param functionList
	 * @throws Exception
	 */
	public GroupIterator(Iterator baseIterator, String[] groupCol, String columnList, String functionList) throws Exception {
		// Passes null so the other constructor keeps its empty function set; the list is parsed
		// afterwards because parseFunctionList reads allColumns and colNames, which
		// parseColumnList sets only inside that constructor.
		this(baseIterator, groupCol, columnList, (HashSet<Function>)null);

		parseFunctionList(functionList);		
	}

	/**
	 * A function set given here is kept by reference and handed to every Group and stat; null
	 * leaves the empty default set.
	 */
	public GroupIterator(Iterator baseIterator, String[] groupCol, String columnList, HashSet<Function> functions) throws Exception {
		// Set the functions to use
		if (functions != null) this.functions = functions;

		// Process the group by columns
		buildGroupExpression(groupCol);
		// Keeps the caller's array, whose entries buildGroupExpression has just trimmed in place;
		// its names are looked up in the first row of each new group.
		this.groupColNames = groupCol;
		if (groupExprString == null || groupExprString.equals("")) groupExprString = "''"; // Add an empty string constant expression if empty

		// Process the source iterator and related parameters
		this.baseIterator = baseIterator;
		// Only sets allColumns or fills colNames; the metadata for these names is resolved later,
		// from the first base row.
		parseColumnList(columnList);
	}

	/**
	 * Set the alpha passed to the PkeEll concave hull algorithm.
	 * 
	 * @param alpha the concave hull alpha
	 */
	public void setConcaveHullAlpha(double alpha) { concaveHullAlpha = alpha; }
	public double getConcaveHullAlpha() { return concaveHullAlpha; }

	/**
	 * There is two algorithm for calculation concave hull. PkeEll and SnapHull.
	 * Default is PkeEll.
	 */
	public ConcaveHullAlgorithm getConcaveHullAlgorithm() { return concaveHullAlgorithm; }
	public void setConcaveHullAlgorithm(ConcaveHullAlgorithm concaveHullAlgorithm) { this.concaveHullAlgorithm = concaveHullAlgorithm; }

	/**
	 * These settings are copied into each Group when it is created during the first hasNext or
	 * next, so setters called after that have no effect on the result.
	 */
	public void setStringMergeSeparator(String sep) { stringMergeSeparator = sep; }
	public String getStringMergeSeparator() { return stringMergeSeparator; }

	public void setStringMergeSortDistinct(boolean sortDistinct) { stringMergeSortDistinct = sortDistinct; }
	public boolean getStringMergeSortDistinct() { return stringMergeSortDistinct; }

	/**
	 * Joins the trimmed column names into one expression text with ';' between them, e.g. {"site",
	 * " id"} gives site+';'+id; null entries are skipped.
	 */
	private void buildGroupExpression(String[] groupCol) throws Exception {
		for (int i=0; groupCol != null && i < groupCol.length; i++) {
			if (groupCol[i] != null) {
				groupCol[i] = groupCol[i].trim();
				if (i == 0) groupExprString = groupCol[i];
				else groupExprString += "+';'+" + groupCol[i];
			}
		}

		// No group columns gives the constant expression '*', so every row falls into one single
		// group.
		if (groupExprString == null) groupExprString = "'*'";
		groupExpr = new StringExpression(groupExprString);
	}

	/**
	 * Replaces any earlier function set; entries are trimmed and lowercased, empty entries are
	 * skipped, duplicates collapse in the set, and an unknown name aborts construction with an
	 * exception naming it.
	 */
	private void parseFunctionList(String functionList) throws Exception {
		functions = new HashSet<Function>();

		// Split the functions into array
		String[] func = (functionList == null ? null : functionList.split(","));

		// Defaults apply only to a null list when some columns are requested; they include every
		// function except concave and convex, so hulls must be asked for explicitly. An empty
		// string is not null and yields an empty set, leaving rows with only the group, group-by
		// values and count.
		if (func == null && (allColumns || colNames.size() > 0) ) {
			functions.add(Function.count);
			functions.add(Function.sum);
			functions.add(Function.avg);
			functions.add(Function.min);
			functions.add(Function.max); 
			functions.add(Function.concat);
			functions.add(Function.concatdistinct);
			functions.add(Function.union); 
			functions.add(Function.first); 
			functions.add(Function.last);
		} else {
			for (int i=0; func != null && i < func.length; i++) {
				func[i] = (func[i] == null ? null : func[i].trim().toLowerCase());
				if (func[i] != null && !func[i].equals("")) {
					try {
						functions.add(Function.valueOf(func[i]));	    					
					} catch (Exception e) { throw new Exception("Unknown aggregate function '" + func[i] + "': " + e.getMessage()); }
				}
			}
		}
	}

	/**
	 * A null list leaves colNames empty so only group-level columns are produced. Explicit names
	 * are trimmed and lowercased and empty entries between commas are skipped, e.g. Id,,Name gives
	 * id and name.
	 */
	private void parseColumnList(String columnList) {
		if (columnList != null) {
			// Remove spaces and check if it is *
			columnList = columnList.trim();
			allColumns = columnList.equals("*");

			// Recreate the column array
			if (!allColumns) {
				String[] cn = (columnList == null ? null : columnList.split(","));
				if (cn != null) {
					for (String n : cn) if (n != null && !n.equals("")) colNames.add(n.trim().toLowerCase());
				}
			}
		}
	}

	/**
	 * Releases the base iterator and groups when the object is finalized.
	 */
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}	

	/**
	 * Closes both iterators and drops all groups; afterwards hasNext returns false because
	 * createGroupIterator returns early when baseIterator is null. A second call does nothing
	 * since each field is checked for null first.
	 */
	public void close() throws Exception {
		if (baseIterator != null) {
			baseIterator.close();
			baseIterator = null;
		}

		if (groupIterator != null) {
			groupIterator.close();
			groupIterator = null;
		}

		// Remove all remaining groups
		if (groups != null) {
			Enumeration<Group> iter = groups.elements();
			while (iter.hasMoreElements()) {
				Group grp = iter.nextElement();
				grp.remove();
			}
			groups.clear();
			groups = null;
		}
	}

	/**
	 * Rewinds only the in-memory result; the base iterator is not reread, and before the first
	 * hasNext or next there is nothing to rewind.
	 */
	public void reset() throws Exception {
		if (groupIterator != null) groupIterator.reset();
	}

	/**
	 * The first call does all grouping work, so it can take as long as reading the whole base
	 * iterator.
	 */
	public boolean hasNext() throws Exception {
		checkAndCreateGroupIterator();
		return (groupIterator == null ? false : groupIterator.hasNext());
	}

	public Object next() throws Exception {
		checkAndCreateGroupIterator();
		if (hasNext()) return groupIterator.next();
		else return null;
	}

	public String getGeoColumn() { return geoColumn; }

	private void checkAndCreateGroupIterator() throws Exception {
		if (groupIterator == null) createGroupIterator();
	}

	/**
	 * Reads every base row before any result is returned; rows with the same evaluated key update
	 * the same Group, and each group stores the group-by values of the first row seen for its key.
	 */
	private void createGroupIterator() throws Exception {
		if (baseIterator == null) return;

		// Loop through all base iterator rows and put rows in the right Group)
		boolean firstRow = true;
		while (baseIterator.hasNext()) {
			// Fetch the current row
			Row r = (Row)baseIterator.next();

			// If allColumns is set the group row shall include all columns
			if (firstRow) {
				// With * the names come from the first row only, in column order and only trimmed,
				// not lowercased; this must run before getColMetadata below so that method sees
				// the names.
				if (allColumns) getColNames(r);
				firstRow = false;
			}
			
			// Get the group name and check if the group exists
			String group = groupExpr.evaluate(r);

			// Check of the group already exists
			Group grp = groups.get(group);
			if (grp == null) {
				// Create the array with name and values of group columns (or null if groupsColNames is null)
				String[] groupColValue = (groupColNames == null ? null : new String[groupColNames.length]);
				for (int i=0; groupColNames != null && i < groupColNames.length; i++) {
					// A group-by name missing from the row leaves its value null; present values
					// are stored as the column's toString.
					if (groupColNames[i] != null && r.columnExists(groupColNames[i])) groupColValue[i] = r.column(groupColNames[i]).toString();
				}

				// Create the Group object an add it to the group table
				grp = new Group(group, groupColNames, groupColValue, getColMetadata(r), functions, concaveHullAlgorithm, concaveHullAlpha, stringMergeSeparator, stringMergeSortDistinct);
				groups.put(group, grp);
			}

			// Update the group statistics with the baseIterator row
			grp.update(r);
		}

		// Create the groudIterator based on all group rows
		RowList groupRowList = null;
		// Output order follows Hashtable enumeration, not the order in which keys first appeared.
		Enumeration<Group> iter = groups.elements();
		while (iter.hasMoreElements()) {
			Group grp = iter.nextElement();
			Row r = grp.getGroupRow();
			// The row list takes its layout from the first group row; the other groups match it
			// because they are built from the same metadata.
			if (r != null && groupRowList == null) groupRowList = r.getMetadata().createRowList();
			groupRowList.add(r);
		}
		groupIterator = new MEMSpatialIterator(groupRowList, geoColumn, true);		
	}

	/**
	 * Names absent from the first row are dropped for good, even if later rows have them; the
	 * vector is cached and reused for every group.
	 */
	private Vector<ColumnMetadata> getColMetadata(Row r) {
		// The metadata is built once, from the first row
		if (colMetadata == null) {
			colMetadata = new Vector<ColumnMetadata>();
			for (String name : colNames) {
				if (r.columnExists(name)) {
					colMetadata.add(r.column(name).getMetadata());
				}
			}
		}
		return colMetadata;
	}

	private void getColNames(Row r) {
		for (int i=0; i<r.size(); i++) {
			Column c = r.column(i);
			colNames.add(c.getName().trim());
		}
	}

	private String getName(String baseName, String suffix) {
		return baseName + "_" + suffix;
	}

	/**
	 * Aggregates one key: the row count, the group-by values and one stat per aggregated column,
	 * which getGroupRow turns into the output row.
	 */
	private class Group {
		private String groupName = null;
		/**
		 * Counts rows in the group, including rows whose aggregated columns are all null.
		 */
		private long count = 0;
		private double concaveHullAlpha = 0.5;
		private ConcaveHullAlgorithm concaveHullAlgorithm = ConcaveHullAlgorithm.PkeEll;
		private String stringMergeSeparator = STRING_MERGE_SEPARATOR;
		private boolean stringMergeSortDistinct = false;
		private String[] groupColName = null;
		private String[] groupColValue = null;
		private HashSet<Function> f = null; // the functions to calculate

		private Vector<GroupColumnStat> col = new Vector<GroupColumnStat>();

		/**
		 * Built once by getGroupRowMetadata and reused on later calls.
		 */
		private RowMetadata groupRowMetadata = null;

		public Group(String groupName, String[] groupColName, String[] groupColValue, Vector<ColumnMetadata> columns, HashSet<Function> f, ConcaveHullAlgorithm concaveHullAlgorithm, double alpha, String stringMergeSep, boolean stringMergeSortDistinct) {
			this.groupName = groupName;
			this.concaveHullAlpha = alpha;
			this.concaveHullAlgorithm = concaveHullAlgorithm;
			this.groupColName = groupColName;
			this.groupColValue = groupColValue;
			this.stringMergeSeparator = stringMergeSep;
			this.stringMergeSortDistinct = stringMergeSortDistinct;
			this.f = f;
			// One stat per column in metadata order; that order fixes the order of the aggregate
			// columns in the output row.
			for (ColumnMetadata cm : columns) addColumn(cm);
		}

		/**
		 * Releases references on close; the group cannot be used afterwards since col becomes
		 * null.
		 */
		public void remove() {
			groupName = null;
			groupColName = null;
			groupColValue = null;
			for (GroupColumnStat stat : col) stat.remove();
			col.removeAllElements();
			col = null;
			groupRowMetadata = null;
		}

		/**
		 * The stat class chosen here must agree with the runtime type tests in update, which cast
		 * the stat without checking its class.
		 */
		public void addColumn(ColumnMetadata cm) {
			if (cm.isAlfanumeric()) {
				GroupColumnStatString stat = new GroupColumnStatString(cm.getName(), f);
				stat.setStringMergeSeparator(stringMergeSeparator);
				stat.setStringMergeSortDistinct(stringMergeSortDistinct);
				col.add(stat);
			}
			else if (cm.isNumeric()) {
				GroupColumnStatDouble stat = new GroupColumnStatDouble(cm.getName(), f);
				// Numeric and timestamp stats extend the string stat so they can also serve concat
				// and concatdistinct, which is why they need the merge settings too.
				stat.setStringMergeSeparator(stringMergeSeparator);
				stat.setStringMergeSortDistinct(stringMergeSortDistinct);
				col.add(stat);
			}	
			else if (cm.getType().getIndex() == 6) {
				GroupColumnStatTimestamp stat = new GroupColumnStatTimestamp(cm.getName(), f);
				stat.setStringMergeSeparator(stringMergeSeparator);
				stat.setStringMergeSortDistinct(stringMergeSortDistinct);
				col.add(stat);
			}
			else if (cm.getType().getIndex() == 9) {
				// Geometry stats take the hull settings instead of the merge settings.
				GroupColumnStatGeometry stat = new GroupColumnStatGeometry(cm.getName(), f, concaveHullAlgorithm, concaveHullAlpha);
				col.add(stat);
			}
			else {
				GroupColumnStat stat = new GroupColumnStat(cm.getName(), f);
				col.add(stat);
			}
		}

		/**
		 * Null columns are skipped entirely, so per-column counts count non-null values while the
		 * group count counts rows. Each row must have every column named in the first row's
		 * metadata.
		 */
		public void update(Row row) {
			count++; // Update the group count
			for (GroupColumnStat stat : col) {
				Column c = row.column(stat.getColumnName());
				if (!c.isNull()) {
					if (c.isAlfanumeric()) ((GroupColumnStatString)stat).update(c.toString());
					else if (c.isNumeric()) ((GroupColumnStatDouble)stat).update(c.toDouble());
					else if (c.isTimestamp()) ((GroupColumnStatTimestamp)stat).update(c.toTimestamp());
					else if (c.isGeometry()) ((GroupColumnStatGeometry)stat).update(c.toGeometry());
					else stat.update(); // Update occurance count anyway
				}
			}
		}

		/**
		 * Column order is group, each group-by column, count, then per stat its count and function
		 * columns in the fixed order below; getGroupRow fills columns by name, so both methods
		 * must add the same names.
		 */
		public RowMetadata getGroupRowMetadata() {
			if (groupRowMetadata != null) return groupRowMetadata;

			// Create the RowList metadata object
			groupRowMetadata = new RowMetadata(0);
			groupRowMetadata.add(new ColumnMetadata(GroupIterator.GROUP, 5));

			// Add a column for each group by column
			if (groupColName != null) {
				for (String n : groupColName)  if (n != null) groupRowMetadata.add(new ColumnMetadata(n, 5));
			}

			// insert colums for the count and the functions
			groupRowMetadata.add(new ColumnMetadata(GroupIterator.COUNT, 4));
			for (GroupColumnStat stat : col) {
				String baseName = stat.getColumnName();

				// Create the column count for each column if count is a selected function
				if (stat.hasFunction(Function.count)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.COUNT), 4));

				// Create the functions that applies to string columns
				if (stat instanceof GroupIterator.GroupColumnStatString) {
					if (stat.hasFunction(Function.concat)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.CONCAT), 5));
					if (stat.hasFunction(Function.concatdistinct)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.CONCATDIST), 5));
					if (stat.hasFunction(Function.first) && stat.getClass() == GroupIterator.GroupColumnStatString.class) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.FIRST), 5));
					if (stat.hasFunction(Function.last) && stat.getClass() == GroupIterator.GroupColumnStatString.class) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.LAST), 5));
				}

				// Create the functions that applies to numeric columns
				if (stat instanceof GroupIterator.GroupColumnStatDouble) {
					if (stat.hasFunction(Function.sum)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.SUM), 2));
					if (stat.hasFunction(Function.avg)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.AVG), 2));

					if (stat.hasFunction(Function.min)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.MIN), 2));
					if (stat.hasFunction(Function.max)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.MAX), 2));

					if (stat.hasFunction(Function.first)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.FIRST), 2));
					if (stat.hasFunction(Function.last)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.LAST), 2));
				}

				// Create the functions that applies to timestamp columns
				else if (stat instanceof GroupIterator.GroupColumnStatTimestamp) {                    
					if (stat.hasFunction(Function.min)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.MIN), 6));
					if (stat.hasFunction(Function.max)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.MAX), 6));
					if (stat.hasFunction(Function.first)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.FIRST), 6));
					if (stat.hasFunction(Function.last)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.LAST), 6));
				}

				// Create the functions that applies to geometry columns
				else if (stat instanceof GroupIterator.GroupColumnStatGeometry) {
					if (stat.hasFunction(Function.union)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.UNION), 9));
					if (stat.hasFunction(Function.convex)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.CONVEX), 9));
					if (stat.hasFunction(Function.concave)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.CONCAVE), 9));
					if (stat.hasFunction(Function.first)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.FIRST), 9));
					if (stat.hasFunction(Function.last)) groupRowMetadata.add(new ColumnMetadata(getName(baseName, GroupIterator.LAST), 9));
				}
			}
			return groupRowMetadata;
		}

		/**
		 * Builds a fresh row on each call from the current totals, so a call made before all rows
		 * are read gives partial results.
		 */
		public Row getGroupRow() {
			// Create RowList and set the group column
			Row r = getGroupRowMetadata().createRow();
			r.column(GroupIterator.GROUP).set(groupName);

			// Set the values of the group by columns
			for (int i=0; groupColName != null && i < groupColName.length; i++) {
				if (groupColNames[i] != null) r.column(groupColName[i]).set(groupColValue[i]);
			}

			// Set the columns count and the functions       
			r.column(GroupIterator.COUNT).set(count);
			for (GroupColumnStat stat : col) {
				String baseName = stat.getColumnName();
				// Count of non-null values, e.g. three rows with one null price give count 3 and
				// price_count 2.
				if (stat.hasFunction(Function.count)) r.column(getName(baseName,GroupIterator.COUNT)).set(stat.getCount());
				if (stat instanceof GroupIterator.GroupColumnStatString) {
					if (stat.hasFunction(Function.concat)) r.column(getName(baseName, GroupIterator.CONCAT)).set(stat.toGroupColumnStatString().getConcat());
					if (stat.hasFunction(Function.concatdistinct)) r.column(getName(baseName, GroupIterator.CONCATDIST)).set(stat.toGroupColumnStatString().getConcatDistinct());            			
					if (stat.hasFunction(Function.first) && stat.getClass() == GroupIterator.GroupColumnStatString.class) r.column(getName(baseName, GroupIterator.FIRST)).set(stat.toGroupColumnStatString().getFirstString());
					if (stat.hasFunction(Function.last) && stat.getClass() == GroupIterator.GroupColumnStatString.class) r.column(getName(baseName, GroupIterator.LAST)).set(stat.toGroupColumnStatString().getLastString());
				}
				if (stat instanceof GroupIterator.GroupColumnStatDouble) {
					// Sum, min and max stay NaN for a group with no usable numeric value.
					if (stat.hasFunction(Function.sum)) r.column(getName(baseName, GroupIterator.SUM)).set(stat.toGroupColumnStatDouble().getSum());
					if (stat.hasFunction(Function.avg)) r.column(getName(baseName, GroupIterator.AVG)).set(stat.toGroupColumnStatDouble().getAvg());
					if (stat.hasFunction(Function.min)) r.column(getName(baseName, GroupIterator.MIN)).set(stat.toGroupColumnStatDouble().getMin());
					if (stat.hasFunction(Function.max)) r.column(getName(baseName, GroupIterator.MAX)).set(stat.toGroupColumnStatDouble().getMax());
					if (stat.hasFunction(Function.first)) r.column(getName(baseName, GroupIterator.FIRST)).set(stat.toGroupColumnStatDouble().getFirstDouble());
					if (stat.hasFunction(Function.last)) r.column(getName(baseName, GroupIterator.LAST)).set(stat.toGroupColumnStatDouble().getLastDouble());
				}
				else if (stat instanceof GroupIterator.GroupColumnStatTimestamp) {
					if (stat.hasFunction(Function.min)) r.column(getName(baseName, GroupIterator.MIN)).set(stat.toGroupColumnStatTimestamp().getMin());
					if (stat.hasFunction(Function.max)) r.column(getName(baseName, GroupIterator.MAX)).set(stat.toGroupColumnStatTimestamp().getMax());
					if (stat.hasFunction(Function.first)) r.column(getName(baseName, GroupIterator.FIRST)).set(stat.toGroupColumnStatTimestamp().getFirstTimestamp());
					if (stat.hasFunction(Function.last)) r.column(getName(baseName, GroupIterator.LAST)).set(stat.toGroupColumnStatTimestamp().getLastTimestamp());
				}
				else if (stat instanceof GroupIterator.GroupColumnStatGeometry) {
					// Hull getters compute on demand from the stored coordinates, so concave and
					// convex cost is paid here.
					if (stat.hasFunction(Function.union)) r.column(getName(baseName, GroupIterator.UNION)).set(stat.toGroupColumnStatGeometry().getUnion());
					if (stat.hasFunction(Function.convex)) r.column(getName(baseName, GroupIterator.CONVEX)).set(stat.toGroupColumnStatGeometry().getConvex());
					if (stat.hasFunction(Function.concave)) r.column(getName(baseName, GroupIterator.CONCAVE)).set(stat.toGroupColumnStatGeometry().getConcave());
					if (stat.hasFunction(Function.first)) r.column(getName(baseName, GroupIterator.FIRST)).set(stat.toGroupColumnStatGeometry().getFirstGeometry());
					if (stat.hasFunction(Function.last)) r.column(getName(baseName, GroupIterator.LAST)).set(stat.toGroupColumnStatGeometry().getLastGeometry());
				}
			}
			return r;
		}
	}

	/**
	 * Base stat for all column types; it only counts values and answers which functions are
	 * active. The to casts throw ClassCastException when called on the wrong subclass.
	 */
	private class GroupColumnStat {
		String columnName = null;
		HashSet<Function> f;
		protected long count = 0; // How many values has has this group (only incremented)

		public GroupColumnStat(String columnName, HashSet<Function> f) { this.f = f; this.columnName = columnName; }

		public void remove() { columnName = null; f = null; }
		public String getColumnName() { return columnName; }

		public void update() { count++; }
		public long getCount() { return count; }

		/**
		 * Reads the set shared with the iterator, so all stats of a run see the same functions.
		 */
		public boolean hasFunction(Function func) { return f.contains(func); }

		public GroupColumnStatString toGroupColumnStatString() { return (GroupColumnStatString)this; }
		public GroupColumnStatDouble toGroupColumnStatDouble() { return (GroupColumnStatDouble)this; }
		public GroupColumnStatTimestamp toGroupColumnStatTimestamp() { return (GroupColumnStatTimestamp)this; }
		public GroupColumnStatGeometry toGroupColumnStatGeometry() { return (GroupColumnStatGeometry)this; }
	}

	/**
	 * Keeps every non-blank trimmed value in arrival order, which backs concat, concatdistinct,
	 * first and last.
	 */
	private class GroupColumnStatString extends GroupColumnStat {
		private String mergeSeparator = STRING_MERGE_SEPARATOR;
		private boolean mergeSortDistinct = false;

		/**
		 * Plain string stats store each value whatever functions are active, so memory grows with
		 * group size.
		 */
		Vector<String> values = new Vector<String>();
		public GroupColumnStatString(String columnName, HashSet<Function> f) { super(columnName, f); }

		public void setStringMergeSeparator(String sep) { mergeSeparator = sep; }
		public void setStringMergeSortDistinct(boolean sortDistinct) { mergeSortDistinct = sortDistinct; } 

		/**
		 * A blank string still counts toward the column count but is not stored, so first, last
		 * and concat skip it.
		 */
		public void update(String value) { if (value != null) { update(); _update(value); } }
		protected void _update(String value) {
			if (value != null) { 
				value = value.trim();
				if (!value.equals("")) values.add(value);
			}
		}

		/**
		 * Joins values in arrival order, e.g. A, B, A with the default separator gives "A, B, A";
		 * null when nothing was stored.
		 */
		public String getConcat() {
			if (values.size() <= 0) return null;

			StringBuilder sb = new StringBuilder();
			for (String s : values) {
				if (sb.length() > 0) sb.append(mergeSeparator);				
				sb.append(s);
			}
			return sb.toString();
		}

		/**
		 * Sorted and deduplicated through a TreeSet in natural String order, e.g. B, A, B gives
		 * "A, B"; uppercase letters sort before lowercase ones.
		 */
		public String getConcatDistinct() {
			if (values.size() <= 0) return null;

			TreeSet<String> sorted = new TreeSet<String>();
			for (String s : values) sorted.add(s);

			StringBuilder sb = new StringBuilder();
			java.util.Iterator<String> iter = sorted.iterator();
			while (iter.hasNext()) {
				String s = iter.next();
				if (sb.length() > 0) sb.append(mergeSeparator);				
				sb.append(s);
			}

			return sb.toString();
		}

		public String getFirstString() {
			if (values != null && values.size() > 0) return values.get(0);
			else return null;
		}
		public String getLastString() {
			if (values != null && values.size() > 0) return values.get(values.size() - 1);
			else return null;
		}

	}

	/**
	 * Extends the string stat only to reuse its value list for concat; numeric aggregates live in
	 * the fields below, where NaN means no value yet.
	 */
	private class GroupColumnStatDouble extends GroupColumnStatString {

		private double sum = Double.NaN;
		private double min = Double.NaN;
		private double max = Double.NaN;
		private double first = Double.NaN;
		private double last = Double.NaN;

		public GroupColumnStatDouble(String columnName, HashSet<Function> f) { super(columnName, f); }

		/**
		 * NaN inputs are ignored and not counted. Each aggregate is kept only while its function
		 * is active, so an inactive one stays NaN.
		 */
		public void update(double value) {			
			if (!Double.isNaN(value)) {
				update();

				if (hasFunction(Function.concat) || hasFunction(Function.concatdistinct)) {
					String s = null;
					if (value == Double.NaN) s = "NaN";
					else if ((value - Math.round(value)) == 0) s = Math.round(value) + "";
					else s = value +"";
					_update(s);
				}
				// avg needs the sum, so the sum is kept when either function is active.
				if (hasFunction(Function.sum) || hasFunction(Function.avg)) {
					if (Double.isNaN(sum)) sum = value;
					else sum += value;
				}
				if (hasFunction(Function.min)) {
					if (Double.isNaN(min) || value < min) min = value;
				}
				if (hasFunction(Function.max)) {
					if (Double.isNaN(max) || value > max) max = value;
				}
				// update has already raised the count, so a count of 1 means this is the first
				// accepted value.
				if (hasFunction(Function.first) && getCount() == 1) first = value;
				if (hasFunction(Function.last)) last = value;
			}
		}

		public double getMin() { return min; }
		public double getMax() { return max; }
		public double getSum() { return sum; }
		/**
		 * Divides the sum by the count of accepted values, e.g. 2, 4 and a null give sum 6, count
		 * 2, avg 3; NaN when nothing was accepted or avg is not active.
		 */
		public double getAvg() { return ((count > 0 && !Double.isNaN(sum) && hasFunction(Function.avg)) ? (sum / (double)count) : Double.NaN); }

		public double getFirstDouble() { return first; }
		public double getLastDouble() { return last; }
	}

	/**
	 * Extends the string stat for concat, storing each timestamp's toString text; min and max
	 * compare with before and after.
	 */
	private class GroupColumnStatTimestamp extends GroupColumnStatString {
		private Timestamp min = null;
		private Timestamp max = null;
		private Timestamp first = null;
		private Timestamp last = null;

		public GroupColumnStatTimestamp(String columnName, HashSet<Function> f) { super(columnName, f); }

		public void remove() {
			super.remove();
			min = null;
			max = null;
			first = null;
			last = null;
		}

		/**
		 * Null timestamps are ignored and not counted.
		 */
		public void update(Timestamp value) {
			if (value != null) {
				update();
				if (hasFunction(Function.concat) || hasFunction(Function.concatdistinct)) { super._update(value+""); }
				if (hasFunction(Function.min) && (min == null || value.before(min))) min = value;
				if (hasFunction(Function.max) && (max == null || value.after(max))) max = value;
				if (hasFunction(Function.first) && getCount() == 1) first = value;
				if (hasFunction(Function.last)) last = value;
			}
		}

		public Timestamp getMin() { return min; }
		public Timestamp getMax() { return max; }

		public Timestamp getFirstTimestamp() { return first; }
		public Timestamp getLastTimestamp() { return last; }
	}

	/**
	 * Aggregates geometries by running union and by pooling all coordinates for hull building.
	 */
	private class GroupColumnStatGeometry extends GroupColumnStat {
		private Geometry geometry = null;
		private Geometry first = null;
		private Geometry last = null;

		private Vector<Coordinate> coordinates = new Vector<Coordinate>();
		private double concaveHullAlpha = 0.5;
		private ConcaveHullAlgorithm concaveHullAlgorithm = ConcaveHullAlgorithm.PkeEll;

		public GroupColumnStatGeometry(String columnName, HashSet<Function> f, ConcaveHullAlgorithm concaveHullAlgorithm, double concaveHullAlpha) { 
			super(columnName, f); 
			this.concaveHullAlpha = concaveHullAlpha;
			this.concaveHullAlgorithm = concaveHullAlgorithm;
		}

		public void remove() {
			super.remove();
			geometry = null;
			coordinates.removeAllElements();
			coordinates = null;
			first = null;
			last = null;
		}

		/**
		 * Every non-null geometry is counted, but invalid ones add nothing to union, hulls, first
		 * or last; first is set only at count 1, so when the first geometry is invalid, first
		 * stays null.
		 */
		public void update(Geometry value) {
			if (value != null) {
				update();
				if (value.isValid()) {
					if (hasFunction(Function.union)) {
						// Unions with the running result one geometry at a time, so cost grows
						// with the size of the merged shape.
						geometry = (geometry == null ? value : geometry.union(value));
					}

					if (hasFunction(Function.concave) || hasFunction(Function.convex)) {
						// Coordinates are pooled with duplicates, including vertices shared by
						// adjacent geometries.
						for (Coordinate c : value.getCoordinates()) coordinates.add(c);
					}

					if (hasFunction(Function.first) && getCount() == 1) first = value;
					if (hasFunction(Function.last)) last = value;
				}
			}
		}

		public Geometry getUnion() {
			return geometry;
		}

		/**
		 * Builds a multipoint from all pooled coordinates with a floating precision model and SRID
		 * 0 and returns its convex hull; null without the convex function or any coordinates.
		 */
		public Geometry getConvex() {
			if (hasFunction(Function.convex) && coordinates != null && coordinates.size() > 0) {
				PrecisionModel pm = new PrecisionModel();
				GeometryFactory gFact = new GeometryFactory(pm, 0);

				// Create multipoint geometry
				Coordinate[] ca = new Coordinate[coordinates.size()];
				int i=0;
				for (Coordinate c : coordinates) ca[i++] = c;

				Geometry multiPoint = gFact.createMultiPoint(ca);
				return multiPoint.convexHull();
			} else 
				return null;
		}

		public Geometry getConcave() {
			if (hasFunction(Function.concave) && coordinates != null && coordinates.size() > 0) {
				PrecisionModel pm = new PrecisionModel();
				GeometryFactory gFact = new GeometryFactory(pm, 0);

				// Create multipoint geometry
				Coordinate[] ca = new Coordinate[coordinates.size()];
				int i=0;
				for (Coordinate c : coordinates) ca[i++] = c;

				Geometry multiPoint = gFact.createMultiPoint(ca);

				// With fewer than three points no hull is computed and the multipoint itself is
				// returned, e.g. two pooled coordinates give a two-point multipoint.
				if (multiPoint.getNumGeometries() < 3) return multiPoint;

				if (concaveHullAlgorithm == ConcaveHullAlgorithm.PkeEll) {
					// PkeEll uses the medium threshold heuristic with the configured alpha;
					// SnapHull is built here without parameters.
					ConcaveHull ch = new ConcaveHull(ConcaveHull.ThresholdHeuristic.MED, concaveHullAlpha);
					return ch.transform(multiPoint);
				} else {
					SnapHull ch = new SnapHull();
					return ch.transform(multiPoint);
				}
			} else 
				return null;
		}

		public Geometry getFirstGeometry() { return first; }
		public Geometry getLastGeometry() { return last; }
	}
}
