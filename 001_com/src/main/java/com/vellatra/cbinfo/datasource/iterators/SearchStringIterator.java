package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

/**
 * <p>
 * Title: SearchStringIterator
 * </p>
 *
 * <p>
 * Description: Iterator that takes a base-iterator and a string text. Only rows
 * where one of the columns' toString() contains the string text (ignoring case)
 * are returned.
 * </p>
 *
 */
public class SearchStringIterator extends AbstractReadAheadIterator {
	private String searchText = null;

	public SearchStringIterator(Iterator baseIterator, String searchText)
			throws java.lang.Exception {
		this(baseIterator, searchText, Long.MAX_VALUE);

	}

	public SearchStringIterator(Iterator baseIterator, String searchText,
			long maxResults) throws java.lang.Exception {
		super(baseIterator, maxResults);
		// The search text is lower-cased once here, and each column's text is lower-cased at line
		// 210, which makes the match case-insensitive. A null searchText fails here.
		this.searchText = searchText.toLowerCase();
	}

	protected void finalize() throws java.lang.Throwable {
		try {
			searchText = null;
		} finally {
			super.finalize();
		}
	}

	/**
	 * Verifies if ANY of the columns' toString() contains the searchText
	 * 
	 * @param baseRow
	 *            Row
	 * @return Row
	 * @throws Exception
	 */
	protected Row getModifiedRow(Row baseRow) throws java.lang.Exception {
		return getModifiedRow(baseRow, -1L);
	}

	protected Row getModifiedRow(Row baseRow, long position) throws java.lang.Exception {
		try {
			for (int i = 0; i < baseRow.size(); i++) {
				try {
					Column c = baseRow.column(i);
					if(!c.isNull() && !c.isIndicatedNull()) {
						// This is a substring test: "ab" matches "Cable". An empty search text
						// keeps every row that has at least one non-null column.
						if (c.toString().toLowerCase().contains(this.searchText)) {
							return baseRow;
						}
					}
				} catch (Exception e) {
				}
			}
			return null;
		} catch (Exception e) {
			// The message shows the lower-cased search text, not the text as given.
			Exception e2 = new Exception("Error filtering rows with Search text '" + this.searchText +"'. " + e.getMessage(),e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}
}
