package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;

import java.util.regex.Pattern;

/**
 * <p>
 * Title: SearchRegexIterator
 * </p>
 *
 * <p>
 * Description: Iterator that takes a base-iterator and a regex text. Only rows
 * where one of the columns' toString() matches the regex text are returned.
 * </p>
 *
 */
public class SearchRegexIterator extends AbstractReadAheadIterator {
	private Pattern pattern = null;
	private String patternStr = null;

	public SearchRegexIterator(Iterator baseIterator, String regexPattern)
			throws java.lang.Exception {
		this(baseIterator, regexPattern, Long.MAX_VALUE);

	}

	public SearchRegexIterator(Iterator baseIterator, String regexPattern,
			long maxResults) throws java.lang.Exception {
		super(baseIterator, maxResults);
		// The pattern is compiled once here, so an invalid regex fails at construction, not while
		// iterating.
		pattern = Pattern.compile(regexPattern);
		patternStr = regexPattern;
	}

	protected void finalize() throws java.lang.Throwable {
		try {
			pattern = null;
		} finally {
			super.finalize();
		}
	}

	/**
	 * Verifies if ANY of the columns' toString() matches the pattern
	 * 
	 * @param baseRow
	 *            Row
	 * @return Row
	 * @throws Exception
	 */
	protected Row getModifiedRow(Row baseRow) throws java.lang.Exception {
		return getModifiedRow(baseRow, -1L);
	}

	/**
	 * Keeps the row unchanged as soon as one column's text matches, or returns null to drop it.
	 * Null and indicated-null columns are skipped. An exception from a single column is swallowed,
	 * so that column just counts as no match.
	 */
	protected Row getModifiedRow(Row baseRow, long position) throws java.lang.Exception {
		try {
			for (int i = 0; i < baseRow.size(); i++) {
				try {
					Column c = baseRow.column(i);
					if(!c.isNull() && !c.isIndicatedNull()) {
						// matches() needs the whole text to match: pattern "b" rejects "abc", but
						// ".*b.*" accepts it.
						if (pattern.matcher(c.toString()).matches()) {
							return baseRow;
						}
					}
				} catch (Exception e) {
				}
			}
			return null;
		} catch (Exception e) {
			Exception e2 = new Exception("Error filtering rows with RegexSearch text '" + this.patternStr +"'. " + e.getMessage(),e);
			// The wrapper takes the cause's stack trace, so the trace shows where the failure
			// happened.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}
}
