/*
 * Keeps a running aggregate over a series of RowLists, each holding one record whose rows are
 * named fields. On the first put the rows for the value, the optional weight and the optional
 * group-by field are found by name, and later puts reuse those row indices. Subclasses decide
 * which values count and how they combine through getFirstResult and getNewResult, and they turn a
 * Result into an output column. Totals live in totalResult, and per-group results live in a
 * TreeMap. getAggregation packs everything into a PComposite, so it needs at least one put before
 * it is called.
 */
package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Map;
import java.util.TreeMap;

public abstract class Aggregator {
	
	/**
	 * Row names are turned into row indices on the first put. indexOfValueCol is the column index
	 * read from every matched row (value, weight and group), while labels come from the column
	 * named label.
	 */
	private String nameOfValueColumn = null;
	private Integer indexOfValueRow = null;
	private String valueLabel = null;
	private int indexOfValueCol = 1;
	
	
	
	/**
	 * Null until setGroupByColumnName gets a name; grouping only switches on once the first put
	 * finds the matching row index.
	 */
	private String nanmeOfGroupByColumn = null;
	private Integer indexOfGroupByRow = null;
	private String groupLabel = null;
	private String name = null;
	
	
	/**
	 * Running total over every put; a count of zero here also marks the aggregator as not yet
	 * initialised.
	 */
	protected Result totalResult = null;
	/**
	 * Created only when a group-by column is set; the TreeMap keeps groups in ascending key order,
	 * which getAggregation emits as is.
	 */
	private Map<String, Result> groupResults = null;
	
	
	

	private String entity = "";
	
	
	/**
	 * Optional row whose value weights each record; when it is unset or not found, each put counts
	 * as one.
	 */
	private String nameOfCountColumn = null;
	private Integer indexOfCountRow = null;
	
	private String displayName = "";
	private String display = "";
	
	
	/**
	 * The name is trimmed, so it must be non-null; the total starts with a null value and a count
	 * of zero.
	 */
	protected Aggregator(String valueColumnName){
		this.nameOfValueColumn = valueColumnName.trim();
		this.totalResult = new Result();
	}
	
	public abstract type getType();
	
	public void setGroupByColumnName(String groupByColumnName){
		// null means no grouping
		this.nanmeOfGroupByColumn = groupByColumnName == null ? null : groupByColumnName.trim();
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
	public void setDisplay(String display){
		this.display = display;
	}
	
	public void setEntity(String entity){
		this.entity = entity;
	}
	
	public void setCountColumnName(String nameOfCountColumn){
		this.nameOfCountColumn = nameOfCountColumn;
	}
	

	/**
	 * put calls getFirstResult while a Result's count is still zero and getNewResult after that,
	 * in both cases only when isPuttable accepts the value column.
	 */
	protected abstract boolean isPuttable(Column valueColumn);
	protected abstract Double getFirstResult(Column column);
	protected abstract Double getNewResult(Double currentResult, Column column);
	protected abstract String getDefaultName(String label);
	protected abstract Column getResultAsColumn(Result totalResult);
	
	
	/**
	 * The value stays null until the first accepted value arrives; count is a summed total, so one
	 * weighted put can raise it by more than one.
	 */
	protected class Result {
		private Double value = null;
		private Integer count = 0;
		
		public Result(){
			this.value = null;
			this.count = 0;
		}
		
		public void incrementCount(int value) {
			this.count = count + value;
		}

		public Double getValue() {
			return value;
		}


		public void setValue(Double value) {
			this.value = value;
		}


		public Integer getCount() {
			return count;
		}
		
		
	}
	
	
	/**
	 * Folds one record into the total and, if grouping is on, into that record's group; row
	 * indices found on the first call are reused, so later RowLists are expected to have the same
	 * row layout.
	 */
	public void put(RowList rl) throws Exception {
		

		// Initialisation runs again whenever the count is still zero, for example when every
		// earlier record had a weight of zero.
		if (this.totalResult.getCount() == 0){
			initializeFromRowList(rl);
		}
		
		
		// update total values
		Column valueColumn = rl.row(this.indexOfValueRow).column(this.indexOfValueCol);
		if (isPuttable(valueColumn)){
			if (this.totalResult.getCount() == 0){
				this.totalResult.setValue(getFirstResult(valueColumn));
			} else {
				this.totalResult.setValue(getNewResult(this.totalResult.getValue(), valueColumn));
			}
		}
		

		
		if (this.indexOfCountRow == null){ // default behaviour: There is no column covering how much each row counts
			this.totalResult.incrementCount(1);	
			
		} else {// the column covering how much each row counts is given. Get amount of counts/rows represented by this one row
			// With a weight row, a record whose weight column holds 3 raises the count by 3 rather
			// than 1.
			int value = rl.row(this.indexOfCountRow).column(this.indexOfValueCol).toInt();
			this.totalResult.incrementCount(value);
		}
		
		
		// update the results for this particular group, if grouping is specified in this aggregation
		if (hasGrouping()){
			
			
			// get groupName from rl
			String groupName = rl.row(this.indexOfGroupByRow).column(this.indexOfValueCol).toString();
			
			// get the correct groupResult
			Result groupResult = getGroupResult(groupName);
			
			
			// A group uses its own count to pick between first and new result, so a group's first
			// accepted value seeds it even while the total is already running.
			if (isPuttable(valueColumn)){
				if (groupResult.getCount() == 0){
					groupResult.setValue(getFirstResult(valueColumn));
				} else {
					groupResult.setValue(getNewResult(groupResult.getValue(), valueColumn));
				}
			}
			
			if (this.indexOfCountRow == null){ // default behaviour: There is no column covering how much each row counts
				groupResult.incrementCount(1);				
			} else {// the column covering how much each row counts is given. Get amount of counts/rows represented by this one row
				int value = rl.row(this.indexOfCountRow).column(this.indexOfValueCol).toInt();
				groupResult.incrementCount(value);
			}
			
		}
		
	}
	
	/**
	 * Null or blank group names go into a fallback key built from the group label. Keys are
	 * trimmed, so " A" and "A" share one Result, and a missing key gets a fresh Result that is
	 * stored and returned.
	 */
	private Result getGroupResult(String groupName) {
		// control groupName or put it into one of unknown groups
		if (groupName == null || groupName.trim().equals("")){
			groupName = "Ukendt " + this.groupLabel;
		}
		
		// get result. If nonexisting, create new result, and return that
		Result result = null;
		if ( (result = this.groupResults.get(groupName.trim()) ) != null){
			return result;
		} else {
			result = new Result();
			this.groupResults.put(groupName.trim(), result);
			return result;
		}
	}

	protected boolean isCountable(Column valueColumn) {
		return true;
	}
	
	
	private boolean hasGrouping() {
		return this.indexOfGroupByRow != null;
	}
	
	private void initializeFromRowList(RowList rl) throws Exception{
		

		// The value row is required, and not finding it throws an exception naming the row and the
		// RowList.
		this.indexOfValueRow = getIndexOfRowWithName(rl, this.nameOfValueColumn);
		if (this.indexOfValueRow == null) throw new Exception("Index of valueRow not found. Looking for row with the name '" + this.nameOfValueColumn + "' in " + rl.toString());
		
		
		// A null weight-column name matches no row, because equalsIgnoreCase(null) is false, so
		// weighting stays off.
		this.indexOfCountRow = getIndexOfRowWithName(rl, this.nameOfCountColumn);
		
		Row valueRow = rl.row(this.indexOfValueRow);
		if (valueRow == null) throw new Exception("Could not find valueRow. (No row with index " + this.indexOfValueRow.toString() + " found in )" + rl.toString());
		
		Column valueCol = valueRow.column("label");
		if (valueCol == null) throw new Exception("Could not find valueCol. (No 'label' col in row "  + this.indexOfValueRow.toString() + " in )" + rl.toString());
		
		this.valueLabel = valueCol.toString();

		
		// A name set through setName wins; otherwise the subclass builds one from the label, such
		// as sumOf followed by the label.
		if (this.name == null){ // no name set, derive one from the value label
			this.name = getDefaultName(this.valueLabel);			
		}
		
		
		// set  groupResults
		if (this.nanmeOfGroupByColumn != null){
			// The group label is read from the label column of the group row found here.
			this.indexOfGroupByRow = getIndexOfRowWithName(rl, this.nanmeOfGroupByColumn);
			this.groupLabel = rl.row(this.indexOfGroupByRow).column("label").toString();
			this.groupResults = new TreeMap<String, Result>();
		}
		
	}



	/**
	 * Linear scan that trims each row name and compares it without regard to case; it returns the
	 * first match, or null when none matches.
	 */
	private Integer getIndexOfRowWithName(RowList rl, String name) {
		Integer index = null;
		for (int i = 0 ; i < rl.size(); i++){
			if (rl.row(i).getName().trim().equalsIgnoreCase(name)){
				index = i;
				break;
			}
		}
		return index;
	}

	
	
	public enum type {
		COUNT, SUM, AVG, MIN, MAX;
		
		/**
		 * Matches against the constant names without regard to case, so "avg" gives AVG; an
		 * unknown name gives null.
		 */
		public static type parseType(String typeName){
			type foundType = null;
			for (type t : values()){
				if (t.toString().equalsIgnoreCase(typeName)){
					foundType = t;
					break;
				}
			}
			
			return foundType;
		}
		
	}
	
	


	/**
	 * Output order is name, type, value label, result, count, entity, display name and display;
	 * with grouping it then adds the group label and a RowList with one row per group.
	 */
	public PComposite getAggregation(){
		
		PComposite aggregation = new PComposite("aggregation");
		
		Column nameCol = new Column(new ColumnMetadata("name",5));
		nameCol.set(this.name);
		aggregation.add(nameCol);
		
		Column typeCol = new Column(new ColumnMetadata("type",5));
		typeCol.set(this.getType().toString());
		aggregation.add(typeCol);
		
		Column valueLabelCol = new Column(new ColumnMetadata("valuelabel",5));
		valueLabelCol.set(this.valueLabel);
		aggregation.add(valueLabelCol);
		
		Column resultCol = getResultAsColumn(this.totalResult);
		resultCol.setName("result");
		aggregation.add(resultCol);
		
		Column countCol = new Column(new ColumnMetadata("count",3));
		countCol.set(this.totalResult.getCount());
		aggregation.add(countCol);
		
		
		Column entityCol = new Column(new ColumnMetadata("entity",5));
		entityCol.set(this.entity);
		aggregation.add(entityCol);
		
		Column displayNameCol = new Column(new ColumnMetadata("displayname",5));
		displayNameCol.set(this.displayName);
		aggregation.add(displayNameCol);
		
		Column displayCol = new Column(new ColumnMetadata("display",5));
		displayCol.set(this.display);
		aggregation.add(displayCol);
		
		
		if (this.hasGrouping()){
			
			Column groupLabelCol = new Column(new ColumnMetadata("groupLabel", 5));
			groupLabelCol.set(this.groupLabel);
			aggregation.add(groupLabelCol);
			
			
			ColumnMetadata columns[] = {new ColumnMetadata("group",5), new ColumnMetadata("result",10), new ColumnMetadata("count", 3)};
			RowList groups = new RowList(new RowMetadata("group",columns));

			for (Map.Entry<String, Result> entry : this.groupResults.entrySet()){
				
				String groupName = entry.getKey();
				Result result = entry.getValue();
				
				
				Row group = groups.createRow();
				group.column("group").set(groupName);
				
				
				Column groupResultCol = getResultAsColumn(result);
				groupResultCol.setName("result");
				// Replaces the column at position 1 (result) with the subclass's own column, so
				// each group's result has the same column type as the total.
				group.setColumn(1, groupResultCol);
				
				
				group.column("count").set(result.getCount());
				
			}
			
			
			
			aggregation.add(groups);
			
		}
		
		
		return aggregation;
		
		
	}
	
	
	/**
	 * True when Double.parseDouble accepts the string: "12.5" and "-3" give true, while "abc"
	 * gives false.
	 */
	public static boolean isNum( String toCheck ) {
	    try {
	        Double.parseDouble( toCheck );
	    } catch( NumberFormatException nfe ) {
	        return false;
	    }
	    return true;
	}
	
}
