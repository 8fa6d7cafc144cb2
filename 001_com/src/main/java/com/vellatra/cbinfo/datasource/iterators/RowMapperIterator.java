/*
 * Maps each row from a base iterator through a RowMapper, optionally with a row of default values,
 * and returns the mapped row through the read-ahead superclass's getModifiedRow hook. A flag
 * chooses between the mapper's dynamic-datatype mapping and its plain mapping. The flag is read on
 * every row, so changing it mid-iteration affects only rows mapped afterwards.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Row;

/**
 * <p>Title: RowMapperIterator</p>
 * <p>Description: Wrapper for DatasourceIterator that MAPS
 * each row using a RowMapper </p>
 *
 */
public class RowMapperIterator extends AbstractReadAheadIterator {
	private RowMapper rowMapper = null;
	/**
	 * Null means no defaults; otherwise it is wrapped in a fresh RowAdapter each time a row is
	 * mapped.
	 */
	private Row defaultValues = null;
	private boolean dynamicDatatype = false;

	public RowMapperIterator(Iterator baseIterator, RowMapper rowMapper) throws java.lang.Exception {
		super(baseIterator);
		this.rowMapper = rowMapper;
	}

	public RowMapperIterator(Iterator baseIterator,
			RowMapper rowMapper, Row defaultValues) throws java.lang.Exception {
		super(baseIterator);
		this.rowMapper = rowMapper;
		this.defaultValues = defaultValues;
	}

	public boolean isDynamicDatatype() {
		return dynamicDatatype;
	}

	public void setDynamicDatatype(boolean dynamicDatatype) {
		this.dynamicDatatype = dynamicDatatype;
	}

	protected void finalize() throws java.lang.Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	public void close() throws java.lang.Exception {
		super.close();
		rowMapper = null;
	}

	protected Row getModifiedRow(Row baseRow) throws java.lang.Exception {
		try {
			RowAdapter defaults = null;
			if (defaultValues != null) {
				defaults = new RowAdapter(defaultValues);
			}
			Row r2 = null;
			if (dynamicDatatype) {
				r2 = rowMapper.getMappedRowDynamic(baseRow, defaults, "from-datasource");
			} else {
				r2 = rowMapper.getMappedRow(baseRow, defaults,"from-datasource");
			}
			return r2;
		} catch (Exception e) {
			// Any mapper failure, including one from a mapper dropped by close(), is rethrown with
			// this prefix and the original exception as cause.
			throw new Exception("Error mapping rows. " + e.getMessage(), e);
		}
	}

}
