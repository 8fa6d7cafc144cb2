/*
 * Filters out rows in which every column is null, flagged as null, or blank after trimming, and
 * returns all other rows unchanged to AbstractReadAheadIterator.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

/**
 * Filters out empty rows.
 */

public class RemoveEmptyRowsIterator extends AbstractReadAheadIterator {

	public RemoveEmptyRowsIterator( Iterator baseIterator ) throws Exception {
		this(baseIterator, Long.MAX_VALUE);
	}

	public RemoveEmptyRowsIterator( Iterator baseIterator, long maxResults ) throws Exception {
		super(baseIterator,maxResults);
	}

	@Override
	protected Row getModifiedRow(Row baseRow) throws Exception {
		// Position is passed as -1 because the two-argument version never reads it.
		return getModifiedRow(baseRow, -1);
	}

	@Override
	protected Row getModifiedRow(Row baseRow, long position) throws Exception {
		try {
			for ( int i=0; i<baseRow.size(); i++ ) {
				try {
					Column c = baseRow.column(i);
					if ( c.isNull() ) continue;
					if ( c.isIndicatedNull() ) continue;
					if ( c.toString().trim().isEmpty() ) continue;
					// The first column with a non-blank value keeps the row. For example, with
					// columns null, "  " and "7", the row is returned at the third column. A
					// column that throws when read counts as empty, and a row with no columns
					// gives null.
					return baseRow;
				} catch (Exception e){
					// Ignore...
				}
			}
		} catch (Exception e){
			Exception e2 = new Exception("Error removing empty rows." + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		return null;
	}
	
}
