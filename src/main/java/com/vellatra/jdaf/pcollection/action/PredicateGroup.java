package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Vector;

/**
 * Splits a RowList into a PComposite of one RowList per named predicate, in the order the groups
 * were added, holding the rows the predicate is true for. A row can fall in several groups or in
 * none; the rows are shared, not copied.
 */
public class PredicateGroup extends Action {

	private static final long serialVersionUID = 1L;

	private Vector names = new Vector();
	private Vector predicates = new Vector();

	public PredicateGroup() {
	}

	public PredicateGroup(Action actionBefore) {
		super(actionBefore);
	}

	public void addGroup(String name, Predicate predicate) {
		names.add(name);
		predicates.add(predicate);
	}

	protected PCollection doAction(Row r) {
		RowList l = new RowList(r.getName(), r.metadata());
		l.add(r);
		return doAction(l);
	}

	/**
	 * A predicate that fails to evaluate throws an IllegalStateException.
	 */
	protected PCollection doAction(RowList l) {
		PComposite result = new PComposite(l.getName());
		for (int h = 0; h < names.size(); h++) {
			Predicate p = (Predicate) predicates.get(h);
			RowList g = new RowList((String) names.get(h), l.metadata());
			for (int i = 0; i < l.size(); i++) {
				try {
					if (p.evaluate(new RowAdapter(l.row(i), i)))
						g.add(l.row(i));
				} catch (ExprException e) {
					throw new IllegalStateException("Group '" + names.get(h) + "': " + e.getMessage(), e);
				}
			}
			result.add(g);
		}
		return result;
	}
}
