/*
 * Builds output rows and row lists from input rows by running an ordered list of ColumnMapper
 * objects, one per output column. Output metadata is cached per normalized usage string in
 * rowMetaHash, next to the input metadata it was built from in inputRowMetaHash. A cached entry is
 * rebuilt when different input metadata arrives. Before the first mapping, addColumnsByPrefix runs
 * once and adds a mapper for each input column whose lowercased name starts with a configured
 * prefix. The dynamic variants also infer each mapper's column type from a sample row. When
 * appendColumns is set, input columns are composed into the output and their values copied before
 * the mapped values are written.
 */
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

public class RowMapper {
	/**
	 * List order gives the column order of the built metadata and the order of evaluation.
	 */
	private Vector<ColumnMapper> colMappers = new Vector<>();
	/**
	 * Maps a normalized usage to the output metadata built for it.
	 */
	private Hashtable rowMetaHash = new Hashtable();
	/**
	 * Maps a normalized usage to the input metadata that the cached entry in rowMetaHash was built
	 * from.
	 */
	private Hashtable inputRowMetaHash = new Hashtable();
	private boolean useDefaultValues = false;
	private boolean appendColumns = false;
	private String excludeColumns = null;
	/**
	 * Set by getMappedRowDynamic so that types are inferred from its first row only; nothing in
	 * this class resets it.
	 */
	private boolean dynamicDatatypeReady = false;
	/**
	 * Becomes true after the first prefix scan; after that, the scan is skipped and
	 * setDynamicColumnNamePrefix throws.
	 */
	private boolean isColumnAddedByPrefix = false;
	/**
	 * Prefixes are compared with lowercased column names, so a prefix that contains uppercase
	 * letters never matches.
	 */
	private Vector<String> dynamicColumnNamePrefix = new Vector<>();

	/**
	 * After close, colMappers is null, so getColumnNames returns null.
	 */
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

	/**
	 * Must be called before any mapping call, because the first mapping call runs the prefix scan.
	 */
	public void setDynamicColumnNamePrefix(Vector<String> prefixes) throws Exception {
		if (isColumnAddedByPrefix)
			throw new Exception("Wrong state. dynamic columns already set in Rowmapper.");
		this.dynamicColumnNamePrefix = prefixes;
	}

	public Vector<ColumnMapper> getColumnMappers() {
		return colMappers;
	}

	/**
	 * Prefix columns are added first. The cache for this usage is then dropped, so the result
	 * list's metadata is rebuilt from the current mappers and this input metadata. Each row call
	 * afterwards finds the cache matching the same input metadata.
	 */
	public RowList getMappedRowList(RowList inputRowList, ValueInterface defaultValues, String usage) throws Exception {
		addColumnsByPrefix(inputRowList.getMetadata(), usage);
		removeMetaFromHash(usage);
		RowList result = getMapperRowMetadata(usage, inputRowList.getMetadata()).createRowList();
		for (int i = 0; inputRowList != null && i < inputRowList.size(); i++) {
			result.add(getMappedRow(inputRowList.row(i), defaultValues, usage));
		}

		return result;
	}

	/**
	 * With a null input row, the prefix scan is skipped, the cache is used without an
	 * input-metadata check, and values come only from the defaults.
	 */
	public Row getMappedRow(Row inputRow, ValueInterface defaultValues, String usage) throws Exception {
		if (inputRow != null)
			addColumnsByPrefix(inputRow.getMetadata(), usage);
		Row r = getMapperRowMetadata(usage, inputRow != null ? inputRow.getMetadata() : null).createRow();
		mapValuesToRow(inputRow, defaultValues, r);
		return r;
	}

	/**
	 * Unlike getMappedRowDynamic, this infers types from the first row on every call. An empty
	 * list keeps the current types.
	 */
	public RowList getMappedRowListDynamic(RowList inputRowList, ValueInterface defaultValues, String usage)
			throws Exception {
		addColumnsByPrefix(inputRowList.getMetadata(), usage);
		if (inputRowList.size() > 0)
			setColumTypesDynamic(inputRowList.row(0));
		return getMappedRowList(inputRowList, defaultValues, usage);
	}

	/**
	 * Types are inferred only on the first call to this method; later rows reuse those types.
	 */
	public Row getMappedRowDynamic(Row inputRow, ValueInterface defaultValues, String usage) throws Exception {
		addColumnsByPrefix(inputRow.getMetadata(), usage);
		if (!dynamicDatatypeReady) {
			dynamicDatatypeReady = true;
			setColumTypesDynamic(inputRow);
		}
		return getMappedRow(inputRow, defaultValues, usage);
	}

	/**
	 * In append mode, input values are copied by column name first, so a mapper whose name equals
	 * an input column overwrites it. Mappers whose column is missing from the row, for example
	 * because it was excluded, are skipped. The type tests mirror ColumnMapper.setTypeMapping, so
	 * each typed evaluate call matches the expression class built there.
	 */
	private void mapValuesToRow(Row inputRow, ValueInterface defaultValues, Row r) throws Exception {
		if (appendColumns && inputRow != null) {
			r.copyValuesByColumnNames(inputRow);
		}
		for (int i = 0; i < colMappers.size(); i++) {
			ColumnMapper colMap = null;
			colMap = colMappers.get(i);
			ColumnMetadata cm = colMap.getColumnMetadata();
			if (!r.columnExists(cm.getName()))
				continue;

			if (cm.isAlfanumeric()) {
				r.column(colMap.getName()).set(colMap.evaluateStringValue(inputRow, defaultValues));
			} else if (cm.isNumeric()) {
				if (cm.isIntegral()) {
					r.column(colMap.getName()).set(colMap.evaluateLongValue(inputRow, defaultValues));
				} else {
					r.column(colMap.getName()).set(colMap.evaluateDoubleValue(inputRow, defaultValues));
				}
			} else if (cm.isIntegral()) {
				r.column(colMap.getName()).set(colMap.evaluateBooleanValue(inputRow, defaultValues));
			} else if (cm.getType() instanceof ColumnTypeGeometry) {
				r.column(colMap.getName()).set(colMap.evaluateGeometryValue(inputRow, defaultValues));
			} else {
				r.column(colMap.getName()).set(colMap.evaluateStringValue(inputRow, defaultValues));
			}
		}
	}

	/**
	 * Runs once per RowMapper. For each input column not already in the mapper metadata, the first
	 * matching prefix adds a mapper that uses the lowercased name as both name and expression,
	 * keeps the input type index, and takes the given usage. For example, prefix "attr_" with
	 * input column "ATTR_Size" adds a mapper "attr_size".
	 */
	private void addColumnsByPrefix(RowMetadata rm, String usage) throws Exception {
		if (isColumnAddedByPrefix)
			return;

		for (int i = 0; i < rm.size(); i++) {
			ColumnMetadata cm = rm.column(i);
			String name = cm.getName().toLowerCase();
			// Looked up inside the loop because a cache entry removed after an addition is rebuilt
			// here. Later input columns therefore see the mappers already added.
			RowMetadata mapperRm = getMapperRowMetadata(usage);
			if (mapperRm.columnExist(name))
				continue;
			// check if name has matching letters from start of string in
			// dynamicColumnNamePrefix
			for (String p : dynamicColumnNamePrefix) {
				if (name.startsWith(p)) {
					ColumnMapper colMap = new ColumnMapper(name, name, cm.getType().getIndex(), usage);
					add(colMap);
					// Drops the cached metadata so that the new column appears in the next lookup
					// for this usage.
					rowMetaHash.remove(normalize(usage));
					break;
				}
			}
		}
		// Set even when no column matched or the metadata was empty, so later input metadata is
		// never scanned.
		isColumnAddedByPrefix = true;
	}

	/**
	 * Maps the values from the input row into a new row created from the
	 * given metadata.
	 */
	public Row getMappedRow(Row inputRow, ValueInterface defaultValues, RowMetadata rm, String usage) throws Exception {
		// Unlike the other getMappedRow, the target metadata comes from the caller, and the type
		// tests use the target column's metadata instead of the mapper's. Nothing is copied from
		// the input in append mode. A column whose type falls through every branch keeps the value
		// that createRow gave it.
		addColumnsByPrefix(inputRow.getMetadata(), usage);
		Row r = rm.createRow();
		RowMetadata mapperRM = getMapperRowMetadata(usage, inputRow.getMetadata());
		// Evaluates each mapper whose column is in the mapper metadata. rm must hold a column named
		// after each of these mappers.
		for (int i = 0; i < colMappers.size(); i++) {
			ColumnMapper colMap = colMappers.get(i);
			String name = colMap.getName();
			if (!mapperRM.columnExist(name))
				continue;
			// Throws or fails here if rm lacks a column that the mapper metadata has, which is the
			// rule stated above.
			ColumnMetadata cm = r.column(name).getMetadata();
			if (cm.isAlfanumeric()) {
				r.column(name).set(colMap.evaluateStringValue(inputRow, defaultValues));
			} else if (cm.isIntegral()) {
				if (cm.isNumeric()) {
					r.column(colMap.getName()).set(colMap.evaluateLongValue(inputRow, defaultValues));
				} else {
					r.column(colMap.getName()).set(colMap.evaluateBooleanValue(inputRow, defaultValues));
				}
			} else if (cm.isNumeric()) {
				r.column(colMap.getName()).set(colMap.evaluateDoubleValue(inputRow, defaultValues));
			} else if (cm.getType().getIndex() == 9) {
				r.column(colMap.getName()).set(colMap.evaluateGeometryValue(inputRow, defaultValues));
			}
		}

		return r;
	}

	public RowMetadata getMapperRowMetadata(String usage) throws Exception {
		return getMapperRowMetadata(usage, null);
	}

	/**
	 * Synchronized because it reads and rebuilds both caches. A mapper is included when the usage
	 * is empty, the mapper has no usage, or the two are equal ignoring case. For example, usage "
	 * Export " normalizes to "export" and matches a mapper usage of "EXPORT".
	 */
	public synchronized RowMetadata getMapperRowMetadata(String usage, RowMetadata inputRowMeta) throws Exception {
		usage = normalize(usage);
		RowMetadata rowMeta = (RowMetadata) rowMetaHash.get(usage);
		// When inputRowMeta is null, a cached entry is returned whatever input it was built from.
		if (rowMeta != null && inputRowMeta != null) {
			RowMetadata oldInputMeta = (RowMetadata) inputRowMetaHash.get(usage);
			if (oldInputMeta == null || !inputRowMeta.equals(oldInputMeta)) {
				removeMetaFromHash(usage);
				rowMeta = null;
			}
		}
		if (rowMeta == null) {
			rowMeta = new RowMetadata("", 0);
			for (int i = 0; i < colMappers.size(); i++) {
				ColumnMapper colMap = colMappers.get(i);
				String mt = colMap.getUsage();
				// mapping could be assigned to spesific resultset metadata
				if (usage.equals("") || mt == null || mt.equalsIgnoreCase(usage))
					rowMeta.add(colMap.getColumnMetadata());
			}

			if (appendColumns && inputRowMeta != null) {
				// The input columns come first in the composed metadata, followed by the mapped
				// columns.
				rowMeta = RowMetadata.compose(inputRowMeta, rowMeta);
			}
			// remove columns by names
			if (excludeColumns != null && rowMeta.size() > 0) {
				// The parts are not trimmed, so "a, b" looks for a column named " b".
				String[] exclude = excludeColumns.split(",");
				for (int i = 0; i < exclude.length; i++) {
					if (rowMeta.columnExist(exclude[i]))
						rowMeta.remove(exclude[i]);
				}
			}
			rowMetaHash.put(usage, rowMeta);
			if (inputRowMeta != null)
				inputRowMetaHash.put(usage, inputRowMeta);
		}
		return rowMeta;
	}

	/**
	 * Each mapper is evaluated against the row with no defaults, and its type is set by the first
	 * test that passes: null, boolean, geometry, numeric, timestamp, or otherwise the same index
	 * as null. A value that passes several tests gets the earliest one. setColumnType replaces
	 * each mapper's expression and column metadata.
	 */
	public synchronized void setColumTypesDynamic(Row inputRow) throws Exception {
		RowAdapter values = new RowAdapter(inputRow);
		for (int i = 0; i < colMappers.size(); i++) {
			ColumnMapper colMap = colMappers.get(i);
			ValueSymbol v = colMap.evaluate(inputRow, null);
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

	/**
	 * Normalizes the usage the same way getMapperRowMetadata does, so the keys match.
	 */
	private synchronized void removeMetaFromHash(String usage) {
		rowMetaHash.remove(normalize(usage));
		inputRowMetaHash.remove(normalize(usage));
	}

	/**
	 * Null becomes the empty string, which getMapperRowMetadata treats as selecting every mapper.
	 */
	private String normalize(String s) {
		if (s == null)
			s = "";
		else
			s = s.trim().toLowerCase();
		return s;
	}

	/**
	 * Names come in mapper order and include the mappers added by prefix.
	 */
	public String[] getColumnNames() {
		String[] array = null;
		ColumnMapper colMap = null;
		if (colMappers != null) {
			array = new String[colMappers.size()];
			for (int i = 0; i < colMappers.size(); i++) {
				colMap = colMappers.get(i);
				array[i] = colMap.getName();
			}
			return array;
		} else
			return null;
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
	 * A blank value is stored as null. A non-null value turns on append mode, because exclusion
	 * applies to the composed metadata that includes the input columns.
	 */
	public void setExcludeColumns(String excludeColumns) {
		this.excludeColumns = excludeColumns;
		if (this.excludeColumns != null && this.excludeColumns.trim().equals(""))
			this.excludeColumns = null;
		if (this.excludeColumns != null)
			setAppendColumns(true);
	}
}
