package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits a RowList by the value of one column into a PComposite, named as the list, of RowLists,
 * each named by its value, in order of first appearance. The rows are shared, not copied. On a
 * PComposite each element is grouped, so two chained Groups give a composite of composites.
 */
public class Group extends Action {

	private static final long serialVersionUID = 1L;

	private String columnName = null;
	private int columnIdx = -1;
	private boolean allDistinctValues = false;

	public Group() {
	}

	public Group(Action actionBefore) {
		super(actionBefore);
	}

	public void setColumn(String name) {
		columnName = name;
		columnIdx = -1;
	}

	public void setColumn(int idx) {
		columnIdx = idx;
		columnName = null;
	}

	/**
	 * Makes a group for every distinct value of the column; until then no group is made.
	 */
	public void addAllDistinctValues() {
		allDistinctValues = true;
	}

	protected PCollection doAction(Row r) {
		RowList l = new RowList(r.getName(), r.metadata());
		l.add(r);
		return doAction(l);
	}

	protected PCollection doAction(RowList l) {
		PComposite result = new PComposite(l.getName());
		if (!allDistinctValues)
			return result;
		int idx = columnIdx >= 0 ? columnIdx : l.metadata().columnIndex(columnName);
		if (idx < 0)
			throw new IllegalArgumentException("Group column '" + columnName + "' does not exist");
		Map groups = new LinkedHashMap();
		for (int i = 0; i < l.size(); i++) {
			Row r = l.row(i);
			String value = r.column(idx).isNull() ? "" : r.column(idx).toString();
			RowList g = (RowList) groups.get(value);
			if (g == null) {
				g = new RowList(value, l.metadata());
				groups.put(value, g);
				result.add(g);
			}
			g.add(r);
		}
		return result;
	}
}
