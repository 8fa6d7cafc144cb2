package com.vellatra.cbinfo.datasource.mapping;

import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueSymbol;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypeGeometry;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps input rows to output rows through an ordered list of ColumnMappers. Output metadata is
 * cached per normalized usage.
 */
public class RowMapper {
  // vector of ColumnMapper instances
  private Vector<ColumnMapper> colMappers = new Vector<ColumnMapper>();
  // a hash with derived metadata by usage (after any appended
  // columns are added).
  private Hashtable<String, RowMetadata> rowMetaHash =
      new Hashtable<String, RowMetadata>();
  /**
   * The input metadata each cached output metadata was derived from, under the same key. It is
   * used to detect a changed input shape.
   */
  private Hashtable<String, RowMetadata> inputRowMetaHash =
      new Hashtable<String, RowMetadata>();
  private boolean useDefaultValues = false;
  // If true all input columns are copied over to the output with the same
  // contents.
  private boolean appendColumns = false;
  // Comma separated list of columns to exceptionally omit
  private String excludeColumns = null;
  // True once the column datatypes have been determined dynamically
  private boolean dynamicDatatypeReady = false;
  /**
   * Prefix columns are added once per instance, from the first input metadata seen.
   */
  private boolean isColumnAddedByPrefix = false;
  private Vector<String> dynamicColumnNamePrefix = new Vector<String>();

  public RowMapper() {
  }

  public void close() throws Exception {
    if (colMappers != null) {
      for (int i = 0; i < colMappers.size(); i++) {
        ColumnMapper cm = colMappers.get(i);
        cm.close();
      }
      colMappers.clear();
      colMappers = null;
    }
    if (rowMetaHash != null) {
      rowMetaHash.clear();
      rowMetaHash = null;
    }

    if (inputRowMetaHash != null) {
      inputRowMetaHash.clear();
      inputRowMetaHash = null;
    }
  }

  public void add(ColumnMapper colMap) {
    colMappers.add(colMap);
  }

  public void setDynamicColumnNamePrefix(Vector<String> prefixes)
      throws Exception {
    // Prefixes must be set before the first mapping call, since that call adds the prefix columns.
    if (isColumnAddedByPrefix) {
      throw new Exception("Wrong state. dynamic columns already set in Rowmapper.");
    }
    dynamicColumnNamePrefix = prefixes;
  }

  public Vector<ColumnMapper> getColumnMappers() {
    return colMappers;
  }

  /**
   * Map input valuesets to output. Normally this is the same as calling
   * getMappedRow row by row.
   * 
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public RowList getMappedRowList(RowList inputRowList,
      ValueInterface defaultValues, String usage) throws Exception {

    // Create output rows by adding dynamic columns.
    addColumnsByPrefix(inputRowList.getMetadata(), usage);

    // Remove metadata to retrieve changed metadata later
    removeMetaFromHash(usage);

    // The cache entry was removed just above, so the list metadata is rebuilt from this input's
    // metadata.
    RowList result =
        getMapperRowMetadata(usage, inputRowList.getMetadata()).createRowList();

    for (int i = 0; inputRowList != null && i < inputRowList.size(); i++) {
      result.add(getMappedRow(inputRowList.row(i), defaultValues, usage));
    }

    return result;
  }

  /**
   * Create a new row and map column values from an input row to the new row.
   * 
   * @param inputRow
   * @param defaultValues
   * @param usage
   * @return mapped Row
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public Row getMappedRow(Row inputRow, ValueInterface defaultValues,
      String usage) throws Exception {

    // Create output rows by adding dynamic columns.
    if (inputRow != null) {
      addColumnsByPrefix(inputRow.getMetadata(), usage);
    }

    // With a null input row, the metadata is built without input columns, so no appended columns
    // appear.
    Row r =
        getMapperRowMetadata(usage, inputRow != null ? inputRow.getMetadata()
            : null).createRow();

    mapValuesToRow(inputRow, defaultValues, r);

    return r;
  }

  public RowList getMappedRowListDynamic(RowList inputRowList,
      ValueInterface defaultValues, String usage) throws Exception {

    addColumnsByPrefix(inputRowList.getMetadata(), usage);

    // Types are taken from the first row only and apply to every row. This runs on each call,
    // unlike the single-row variant.
    if (inputRowList.size() > 0) {
      setColumTypesDynamic(inputRowList.row(0), defaultValues);
    }
    return getMappedRowList(inputRowList, defaultValues, usage);
  }

  public Row getMappedRowDynamic(Row inputRow, ValueInterface defaultValues,
      String usage) throws Exception {
    addColumnsByPrefix(inputRow.getMetadata(), usage);

    if (!dynamicDatatypeReady) {
      // The flag is set before typing, so only the first row ever decides the column types.
      dynamicDatatypeReady = true;
      setColumTypesDynamic(inputRow, defaultValues);
    }
    return getMappedRow(inputRow, defaultValues, usage);
  }

  /**
   * Copy values from colMappers to an existing Row object
   * 
   * @param inputRow
   * @param defaultValues
   * @param r
   * @throws Exception
   */
  private void mapValuesToRow(Row inputRow, ValueInterface defaultValues, Row r)
      throws Exception {
    // copy all unmapped values from input row
    if (appendColumns && inputRow != null) {
      // Input values are copied first, so mapper values below overwrite same-named columns.
      r.copyValuesByColumnNames(inputRow);
    }

    // set values by rowmapper
    for (int i = 0; i < colMappers.size(); i++) {
      ColumnMapper colMap = null;
      colMap = colMappers.get(i);
      if (!colMap.isOmit()) {

        ColumnMetadata cm = colMap.getColumnMetadata();
        // Mappers whose column is not in the output row (another usage, or excluded) are skipped.
        if (r.columnExists(cm.getName())) {
          // Check order matters: alphanumeric, numeric (long if integral), integral non-numeric as
          // boolean, geometry, and anything else as string.
          if (cm.isAlfanumeric()) {
            r.column(colMap.getName()).set(
                colMap.evaluateStringValue(inputRow, defaultValues));
          } else if (cm.isNumeric()) {
            if (cm.isIntegral()) {
              r.column(colMap.getName()).set(
                  colMap.evaluateLongValue(inputRow, defaultValues));
            } else {
              r.column(colMap.getName()).set(
                  colMap.evaluateDoubleValue(inputRow, defaultValues));
            }
          } else if (cm.isIntegral()) {
            r.column(colMap.getName()).set(
                colMap.evaluateBooleanValue(inputRow, defaultValues));
          } else {

            if (cm.getType() instanceof ColumnTypeGeometry) {
              r.column(colMap.getName()).set(
                  colMap.evaluateGeometryValue(inputRow, defaultValues));
            } else {
              r.column(colMap.getName()).set(
                  colMap.evaluateStringValue(inputRow, defaultValues));
            }
          }
        }
      }
    }
  }

  private void addColumnsByPrefix(RowMetadata rm, String usage)
      throws Exception {
    if (isColumnAddedByPrefix) {
      return;
    }

    for (int i = 0; i < rm.size(); i++) {
      ColumnMetadata cm = rm.column(i);
      // Names are lower-cased and matched with startsWith, so only lower-case prefixes can match.
      String name = cm.getName().toLowerCase();
      RowMetadata mapperRm = getMapperRowMetadata(usage);
      if (!mapperRm.columnExist(name)) {
        for (String p : dynamicColumnNamePrefix) {
          if (name.startsWith(p)) {
            ColumnMapper colMap =
                new ColumnMapper(name, name, cm.getType().getIndex(), usage);
            add(colMap);
            // The cached metadata is dropped so the next lookup includes the new column.
            rowMetaHash.remove(normalize(usage));
            break;
          }
        }
      }
    }
    // This is set even when no column matched, so later inputs are never scanned.
    isColumnAddedByPrefix = true;
  }

  /**
   * Map a Row according to a predefined RowMetadata object.
   * 
   * @param inputRow
   * @param defaultValues
   * @param rm
   * @param usage
   * @return mapped row
   */
  public Row getMappedRow(Row inputRow, ValueInterface defaultValues,
      RowMetadata rm, String usage) throws Exception {

    addColumnsByPrefix(inputRow.getMetadata(), usage);

    // The output shape comes from the caller's rm. The mapper's own metadata sets which mappers
    // are evaluated.
    Row r = rm.createRow();

    RowMetadata mapperRM =
        getMapperRowMetadata(usage, inputRow.getMetadata());
    for (int i = 0; i < colMappers.size(); i++) {
      ColumnMapper colMap = colMappers.get(i);
      if (!colMap.isOmit() && mapperRM.columnExist(colMap.getName())) {
        String name = colMap.getName();
        ColumnMetadata cm = r.column(name).getMetadata();

        if (cm.isAlfanumeric()) {
          r.column(name).set(
              colMap.evaluateStringValue(inputRow, defaultValues));
        } else if (cm.isIntegral()) {
          if (cm.isNumeric()) {
            r.column(colMap.getName()).set(
                colMap.evaluateLongValue(inputRow, defaultValues));
          } else {
            r.column(colMap.getName()).set(
                colMap.evaluateBooleanValue(inputRow, defaultValues));
          }
        } else if (cm.isNumeric()) {
          r.column(colMap.getName()).set(
              colMap.evaluateDoubleValue(inputRow, defaultValues));
        } else if (cm.getType().getIndex() == 9) {
          r.column(colMap.getName()).set(
              colMap.evaluateGeometryValue(inputRow, defaultValues));
        } else {
          r.column(colMap.getName()).set(
              colMap.evaluateStringValue(inputRow, defaultValues));
        }
      }
    }
    return r;
  }

  public RowMetadata getMapperRowMetadata(String usage) throws Exception {
    return getMapperRowMetadata(usage, null);
  }

  // Return a reference to matching RowMetadata for any combination of input
  // metadata and RowMapper column set
  public synchronized RowMetadata getMapperRowMetadata(String usage,
      RowMetadata inputRowMeta) throws Exception {
    // Null and blank usages both become "", and the key is lower-cased, so lookups ignore case.
    usage = normalize(usage);

    // retrieve mapped RowMetadata for key usage
    RowMetadata rowMeta = rowMetaHash.get(usage);

    // if another generation of the input RowMetadata, reset cached value
    if (rowMeta != null && inputRowMeta != null) {
      RowMetadata oldInputMeta = inputRowMetaHash.get(usage);

      // Inputs are compared with equals, not identity. A cached entry built without input metadata
      // is always rebuilt once input metadata arrives.
      if (oldInputMeta == null || !inputRowMeta.equals(oldInputMeta)) {
        removeMetaFromHash(usage);
        rowMeta = null;
      }
    }

    // rowMeta is not found for usage, derive new rowmeta object
    if (rowMeta == null) {
      rowMeta = new RowMetadata("", 0);
      for (int i = 0; i < colMappers.size(); i++) {
        ColumnMapper colMap = colMappers.get(i);

        if (!colMap.isOmit()) {
          String mt = colMap.getUsage();

          // An empty usage takes every non-omitted mapper. A mapper with no usage joins every
          // usage.
          if (usage.equals("") || mt == null || mt.equalsIgnoreCase(usage)) {
            rowMeta.add(colMap.getColumnMetadata());
          }
        }
        // add to comma separated list of columns to exclude (and omit
        // appending inputRowMeta)
        else {
          // Omitted mapper names join the exclude list, so appended input columns with those names
          // are dropped too.
          if (excludeColumns != null && !excludeColumns.equals("")) {
            excludeColumns = excludeColumns + "," + colMap.getName();
          } else {
            excludeColumns = colMap.getName();
          }
        }
      }

      if (appendColumns && inputRowMeta != null) {
        rowMeta = RowMetadata.compose(inputRowMeta, rowMeta);
      }

      // remove unwanted columns defined by exclude
      if (excludeColumns != null && rowMeta.size() > 0) {
        // Names are matched exactly without trimming, so "a, b" removes "a" but not "b".
        String[] exclude = excludeColumns.split(",");
        for (int i = 0; i < exclude.length; i++) {
          if (rowMeta.columnExist(exclude[i])) {
            rowMeta.remove(exclude[i]);
          }
        }
      }

      // save derived rowMeta object in rowMetaHash for later retrieval
      rowMetaHash.put(usage, rowMeta);

      if (inputRowMeta != null) {
        inputRowMetaHash.put(usage, inputRowMeta);
      }
    }

    return rowMeta;
  }

  /**
   * Each non-omitted mapper gets a type from one evaluation against inputRow. The first matching
   * test wins. Null and unmatched values get the same type.
   */
  public synchronized void setColumTypesDynamic(Row inputRow,
      ValueInterface defaultValues) throws Exception {
    RowAdapter values = new RowAdapter(inputRow);
    for (int i = 0; i < colMappers.size(); i++) {
      ColumnMapper colMap = colMappers.get(i);

      if (!colMap.isOmit()) {

        ValueSymbol v = colMap.evaluate(inputRow, defaultValues);

        if (v == null) {
          colMap.setColumnType(5);
        } else if (v.isBoolean(values)) {
          colMap.setColumnType(1);
        } else if (v.isGeometry(values)) {
          colMap.setColumnType(9);
        } else if (v.isNumeric(values)) {
          colMap.setColumnType(2);
        } else if (v.isTimestamp(values)) {
          colMap.setColumnType(6);
        } else {
          colMap.setColumnType(5);
        }
      }
    }
  }

  // remove meta cached from metahash by usage
  private synchronized void removeMetaFromHash(String usage) {
    rowMetaHash.remove(normalize(usage));
    inputRowMetaHash.remove(normalize(usage));
  }

  private String normalize(String s) {
    if (s == null) {
      s = "";
    } else {
      s = s.trim().toLowerCase();
    }
    return s;
  }

  /**
   * Omitted mappers leave a null slot, so indexes line up with getColumnMappers().
   */
  public String[] getColumnNames() {
    String[] array = null;
    if (colMappers != null) {
      array = new String[colMappers.size()];
      for (int i = 0; i < colMappers.size(); i++) {
        ColumnMapper colMap = colMappers.get(i);

        if (!colMap.isOmit()) {
          array[i] = colMap.getName();
        }
      }
      return array;
    } else {
      return null;
    }
  }

  public boolean isUseDefaultValues() {
    return useDefaultValues;
  }

  public void setUseDefaultValues(boolean useDefaultValues) {
    this.useDefaultValues = useDefaultValues;
  }

  public boolean isAppendColumns() {
    return appendColumns;
  }

  public void setAppendColumns(boolean appendColumns) {
    this.appendColumns = appendColumns;
  }

  public String getExcludeColumns() {
    return excludeColumns;
  }

  /**
   * A blank list becomes null. Any non-null list turns appendColumns on, and clearing the list
   * does not turn it off.
   */
  public void setExcludeColumns(String excludeColumns) {
    this.excludeColumns = excludeColumns;
    if (this.excludeColumns != null && this.excludeColumns.trim().equals("")) {
      this.excludeColumns = null;
    }
    if (this.excludeColumns != null) {
      setAppendColumns(true);
    }
  }
}
