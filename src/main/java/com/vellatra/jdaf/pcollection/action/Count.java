package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * Counts the rows of a collection, nested composites included: a Row counts one, a RowList its
 * size. The collection is returned unchanged.
 */
public class Count extends Action {

	private static final long serialVersionUID = 1L;

	private long rowCount = 0;

	public Count() {
	}

	public Count(Action actionBefore) {
		super(actionBefore);
	}

	public PCollection execute(PCollection p) {
		rowCount = 0;
		return super.execute(p);
	}

	public long getRowCount() {
		return rowCount;
	}

	protected PCollection doAction(Row r) {
		rowCount++;
		return r;
	}

	protected PCollection doAction(RowList l) {
		rowCount += l.size();
		return l;
	}

	protected PCollection doAction(PComposite c) {
		for (int i = 0; i < c.size(); i++)
			doAction(c.get(i));
		return c;
	}
}
