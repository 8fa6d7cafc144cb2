/*
 * Swing list model that shows each Row of a RowList as the result of a string expression evaluated
 * against that row. The list size and elements are read live from the RowList, and setSortOrder
 * reorders it through a Sort action.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.expression.FunctionManager;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.action.Sort;

import javax.swing.AbstractListModel;

public class RowListListModel extends AbstractListModel {

	private static final long serialVersionUID = 1L;

	RowList rl = null;
	StringExpression expr = null;
	Sort sort = null;

	/**
	 * The expression is parsed once here, and a parse failure propagates to the caller.
	 */
	public RowListListModel(RowList rl, String expr) throws Exception {
		this.rl = rl;
		this.expr = new StringExpression(expr, new FunctionManager());
	}

	public void setSortOrder(Sort sort) {
		this.sort = sort;
		// The sort runs on the shared RowList itself, so other holders of it see the new order.
		sort.execute(rl);

		fireIntervalRemoved(this, 0, 99999);
	}

	@Override
	public Object getElementAt(int row) {
		try {
			Row r = rl.row(row);
			// The row index is passed with the row so the expression can use it; any failure
			// prints the stack trace and shows "<>".
			return expr.evaluate(new RowAdapter(r, row));
		} catch(Exception e) {
			e.printStackTrace();
			return "<>";
		}
	}

	@Override
	public int getSize() {
		return rl.size();
	}

	public RowList getRowList() {
		return rl;
	}

	public Row getRow(int index) {
		return rl.row(index);
	}
}
