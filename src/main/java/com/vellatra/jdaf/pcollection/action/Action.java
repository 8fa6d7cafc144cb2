package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.Serializable;

/**
 * An operation on a PCollection. Actions chain: an action given an action to run before it
 * works on that action's result, so new Statistic(new Group(new Sort())) sorts, groups and then
 * computes statistics in one execute call.
 */
public abstract class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	private Action actionBefore = null;

	public Action() {
	}

	public Action(Action actionBefore) {
		this.actionBefore = actionBefore;
	}

	/**
	 * Runs the action before this one, if any, then this one on its result.
	 */
	public PCollection execute(PCollection p) {
		if (actionBefore != null)
			p = actionBefore.execute(p);
		return doAction(p);
	}

	/**
	 * Hands the collection to the doAction of its kind. A Column, or null, is returned as it is.
	 */
	protected PCollection doAction(PCollection p) {
		if (p == null)
			return null;
		if (p.isRow())
			return doAction(p.toRow());
		if (p.isRowList())
			return doAction(p.toRowList());
		if (p.isPComposite())
			return doAction(p.toPComposite());
		return p;
	}

	protected abstract PCollection doAction(Row r);

	protected abstract PCollection doAction(RowList l);

	/**
	 * Runs the action on each element and collects the results in a composite of the same name.
	 */
	protected PCollection doAction(PComposite c) {
		PComposite result = new PComposite(c.getName());
		for (int i = 0; i < c.size(); i++)
			result.add(doAction(c.get(i)));
		return result;
	}
}
