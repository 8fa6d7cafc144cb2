package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * Selects the rows a predicate is true for. A RowList gives a new RowList of the same name and
 * metadata that shares the selected Row objects, so changing them changes the source; a Row
 * gives itself or null. A predicate that fails to evaluate throws an IllegalStateException.
 */
public class PredicateSelectRows extends Action {

	private static final long serialVersionUID = 1L;

	private Predicate predicate = null;

	public PredicateSelectRows(Predicate predicate) {
		this.predicate = predicate;
	}

	public PredicateSelectRows(Predicate predicate, Action actionBefore) {
		super(actionBefore);
		this.predicate = predicate;
	}

	protected PCollection doAction(Row r) {
		return matches(r, 0) ? r : null;
	}

	protected PCollection doAction(RowList l) {
		RowList result = new RowList(l.getName(), l.metadata());
		for (int i = 0; i < l.size(); i++) {
			if (matches(l.row(i), i))
				result.add(l.row(i));
		}
		return result;
	}

	private boolean matches(Row r, int idx) {
		try {
			return predicate.evaluate(new RowAdapter(r, idx));
		} catch (ExprException e) {
			throw new IllegalStateException("Selecting rows: " + e.getMessage(), e);
		}
	}
}
