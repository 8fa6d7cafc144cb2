package com.vellatra.cbinfo.datasource.presentation.aggregation;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Map;
import java.util.TreeMap;

/**
 * An aggregator for a column of values in a row list
 */
public abstract class Aggregator {
  
  private String   nameOfValueColumn     = null;              // "value_aggregation"
  private Integer  indexOfValueRow       = null;              // index of row: 2
  private String   valueLabel            = null;              // "Amount of people"
  private int      indexOfValueCol       = 1;                 // value in col 2 (0 are labels: "label", "2")
  
  private String   nanmeOfGroupByColumn  = null;              // "aggregate_by"
  private Integer  indexOfGroupByRow     = null;              // index of row: 4
  private String   groupLabel            = null;              // ex: "Postcode"
  
  private String   name                  = null;
  protected Result totalResult           = null;
  private Map<String, Result> groupResults      = null;

  private String entity = "";
  private String nameOfCountColumn = null;
  private Integer  indexOfCountRow       = null; 
  private String displayName = "";
  private String display = "";

  protected Aggregator(String valueColumnName) {
    nameOfValueColumn = valueColumnName.trim();
    totalResult = new Result();
  }

  /**
   * Must be overridden to specify the type of aggregation the implementation performs
   * @return
   */
  public abstract type getType();

  public void setGroupByColumnName(String groupByColumnName) {
    nanmeOfGroupByColumn = groupByColumnName == null ? null : groupByColumnName.trim();
  }
  public void setName(String name) {
    this.name = name;
  }
  public void setDisplayName(String displayName) {
    this.displayName  = displayName;
  }
  public void setDisplay(String display) {
    this.display = display;
  }
  public void setEntity(String entity) {
    this.entity=entity;
  }
  public void setCountColumnName(String nameOfCountColumn) {
    this.nameOfCountColumn = nameOfCountColumn;    
  }
  
  /**
   * Implemented in subclasses to specify whether a value can be put into the aggregation.
   * E.g. non-numeric values cannot be added in a sum. 
   * @param valueColumn
   * @return
   */
  protected abstract boolean isPuttable(Column valueColumn);

  /**
   * Implemented in subclasses to perform the first aggregation step
   * @param valueColumn
   * @return
   */
  protected abstract Double getFirstResult(Column valueColumn);
  /**
   * Implemented in subclasses to perform the next/current aggregation step
   * @param valueOfAllRecordsUpToThisPoint
   * @param valueColumn
   * @return
   */
  protected abstract Double getNewResult(Double valueOfAllRecordsUpToThisPoint, Column valueColumn);

  /**
   * Implemented in subclasses so that it returns a string with a default name to be used for the aggregation (when none 
   * has been specified)
   * @param valueLabel
   * @return
   */
  protected abstract String getDefaultName(String valueLabel);
  /**
   * Implemented in subclasses to return the value of a result as a meaningful Column object
   * @param r
   * @return
   */
  protected abstract Column getResultAsColumn(Result r);

  /**
   * Adds the values in the record in the row list to the total result (and group result if exists), and increments the count of the corresponding result
   * according to the logic of the aggregator 
   * @param rl
   * @throws Exception
   */
  public void put(RowList rl) throws Exception {
    //if this is the first put then get initialized
    if (indexOfValueRow == null) {
      initializeFromRowList(rl);
    }
    
    //get the value in the rowlist to be aggregated
    Row valueRow = rl.row(indexOfValueRow);
    Column valueColumn = valueRow.column(indexOfValueCol);
    
    // --- Update total result. Do only if puttable ---
    if (isPuttable(valueColumn)) {
      if (totalResult.getCount() == 0) {
        totalResult.setValue(getFirstResult(valueColumn));
      } else {    
        totalResult.setValue(getNewResult(totalResult.getValue(), valueColumn));
      }    
    }
    if(indexOfCountRow == null) {
      totalResult.incrementCount(1);      
    } else {
      int value = rl.row(indexOfCountRow).column(indexOfValueCol).toInt();
      totalResult.incrementCount(value);
    }      
    
    // --- Update group result. Do only if puttable ---
    if (hasGrouping()) {
      String groupName = rl.row(indexOfGroupByRow).column(indexOfValueCol).toString();  // gets the column value of index indexOfValueCol in the row (row='group_by_group')
      
      Result groupResult = getGroupResult(groupName);
      
      if (isPuttable(valueColumn)) {
        if (groupResult.getCount() == 0) {
          groupResult.setValue(getFirstResult(valueColumn));
        } else {        
          groupResult.setValue(getNewResult(groupResult.getValue(), valueColumn));
        }    
      }
      if(indexOfCountRow == null) {
        groupResult.incrementCount(1);  
      } else {
        int value = rl.row(indexOfCountRow).column(indexOfValueCol).toInt();
        groupResult.incrementCount(value);
      }
    }
  }

  /**
   * Gets the result instance for the specified group in the result group map. If not found, a new instance is created and added to the mape 
   * @param groupName
   * @return
   */
  private Result getGroupResult(String groupName) {
    if (groupName == null || groupName.trim().equals("")) {
      groupName = "Ukendt " + groupLabel;
    }
   
    Result result = null;
    if ((result = groupResults.get(groupName.trim())) != null) {
      return result;
    } else {
      result = new Result();
      groupResults.put(groupName.trim(), result);
    }
    return result;
  }

  /**
   * Determines if a value can be counted in the total and group results count
   * @param valueColumn
   * @return
   */
  protected boolean isCountable(Column valueColumn) {
    return true;
  }

  /**
   * Determines whether the aggregator does a group by
   * @return
   */
  private boolean hasGrouping() {
    return indexOfGroupByRow != null ? true : false;
  }

  /**
   * Initializes the aggregator from the row list specified in a put operation
   * @param rl
   * @throws Exception
   */
  private void initializeFromRowList(RowList rl) throws Exception {

    indexOfValueRow = getIndexOfRowWithName(rl, nameOfValueColumn);
    if (indexOfValueRow == null) {
      throw new Exception("Index of valueRow not found. Looking for row with the name '" + nameOfValueColumn + "' in " + rl.toString());
    }   
    
    indexOfCountRow = getIndexOfRowWithName(rl, nameOfCountColumn);
    
    Row valueRow = rl.row(indexOfValueRow);
    if (valueRow == null) {
      throw new Exception("Could not find valueRow. (No row with index " + indexOfValueRow.toString() + " found in )" + rl.toString());
    }    
    Column valueCol = valueRow.column("label");
    if (valueCol == null) {
      throw new Exception("Could not find valueCol. (No 'label' col in row " + indexOfValueRow.toString() + " in )" + rl.toString());
    }    
    valueLabel = valueCol.toString();  
    
    if (name == null) {
      name = getDefaultName(valueLabel);
    }
    
    if (nanmeOfGroupByColumn != null) {
      indexOfGroupByRow = getIndexOfRowWithName(rl, nanmeOfGroupByColumn);
      if (indexOfGroupByRow == null) {
        throw new Exception("Index of groupByRow not found. Looking for row with the name '" + nanmeOfGroupByColumn + "' in " + rl.toString());
      }
      groupLabel = rl.row(indexOfGroupByRow).column("label").toString();
      groupResults = new TreeMap<String, Result>();
    }
  }

  /**
   * Searches a row list for the specified column name, and returns the index in the row list of the row found 
   * @param rl row list
   * @param colName column name
   * @return index of row holding specified column
   */
  private Integer getIndexOfRowWithName(RowList rl, String colName) {
    Integer index = null;
    for (int i=0;i<rl.size();i++) {
      String rowName = rl.row(i).getName(); // null for an unnamed row, such as the geometry row
      if (rowName != null && rowName.trim().equalsIgnoreCase(colName)) {
        index = i;
        break;
      }
    }
    return index;
  }
  
  protected class Result {
    private Double value = null;
    private Integer count = 0;
    
    public Result() {
      this.value = null;
      this.count = 0;
    }

    public void incrementCount(int value) {
      this.count = this.count +  value; 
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
  
  
  public enum type {
    COUNT, SUM, AVG, MIN, MAX;   
    public static type parseType(String type) {
      type foundType = null;
      for (type t : values()) {
        if (t.toString().equalsIgnoreCase(type)) {
          foundType = t;
          break;
        }
      }
      return foundType;
    }    
  }

  public PComposite getAggregation() {
    PComposite aggregation = new PComposite("aggregation"); 
    
    //name
    Column nameCol = new Column(new ColumnMetadata("name", 5));
    nameCol.set(name);
    aggregation.add(nameCol);
    
    //type
    Column typeCol = new Column(new ColumnMetadata("type", 5));
    typeCol.set(getType().toString());
    aggregation.add(typeCol);
    
    //valuelabel
    Column valueLabelCol = new Column(new ColumnMetadata("valuelabel", 5));
    valueLabelCol.set(valueLabel);
    aggregation.add(valueLabelCol);
    
    //result
    Column resultCol = getResultAsColumn(totalResult);
    resultCol.setName("result");
    aggregation.add(resultCol);
    
    //count
    Column countCol = new Column(new ColumnMetadata("count", 3));
    countCol.set(totalResult.getCount());
    aggregation.add(countCol);
    
    //entity
    Column entityCol = new Column(new ColumnMetadata("entity", 5));
    entityCol.set(entity);
    aggregation.add(entityCol);
    
    //displayname
    Column displayNameCol  = new Column(new ColumnMetadata("displayname", 5));
    displayNameCol.set(displayName);
    aggregation.add(displayNameCol);

    //display
    Column displayCol  = new Column(new ColumnMetadata("display", 5));
    displayCol.set(display);
    aggregation.add(displayCol);

    
    // --- grouping ---
    if (hasGrouping()) {
      //group label
      Column groupLabelCol = new Column(new ColumnMetadata("groupLabel", 5));
      groupLabelCol.set(groupLabel);
      aggregation.add(groupLabelCol);
      
      //group list
      RowList groups = new RowList(new RowMetadata("group", new ColumnMetadata[] {new ColumnMetadata("group", 5), new ColumnMetadata("result", 10), new ColumnMetadata("count", 3)}));
      for (Map.Entry<String, Result> entry : groupResults.entrySet()) {
        String groupName = entry.getKey();
        Result result = entry.getValue();
        Row group = groups.createRow();
        group.column("group").set(groupName);
        Column groupResultCol = getResultAsColumn(result);
        groupResultCol.setName("result");
        group.setColumn(1, groupResultCol);   // set result
        group.column("count").set(result.getCount());       
      }
      aggregation.add(groups);
    }
    
    return aggregation;
  }
  
  public static boolean isNum(String s) {
    try {
      Double.parseDouble(s);
      return true;
    } catch(NumberFormatException nfe){
      return false;
    }
  }
}
