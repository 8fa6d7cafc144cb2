package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * Finds the collection with a given id within a collection: itself, a Row of a RowList, or any
 * element of nested composites. Ids are compared by their text. Returns null if none has it.
 */
public class SelectById extends Action {

	private static final long serialVersionUID = 1L;

	private String id = null;

	public SelectById() {
	}

	public SelectById(Action actionBefore) {
		super(actionBefore);
	}

	public void setId(Object id) {
		this.id = id == null ? null : id.toString();
	}

	private boolean hasId(PCollection p) {
		return p != null && p.getId() != null && p.getId().toString().equals(id);
	}

	protected PCollection doAction(Row r) {
		return hasId(r) ? r : null;
	}

	protected PCollection doAction(RowList l) {
		if (hasId(l))
			return l;
		for (int i = 0; i < l.size(); i++) {
			if (hasId(l.row(i)))
				return l.row(i);
		}
		return null;
	}

	protected PCollection doAction(PComposite c) {
		if (hasId(c))
			return c;
		for (int i = 0; i < c.size(); i++) {
			PCollection p = doAction(c.get(i));
			if (p != null)
				return p;
		}
		return null;
	}
}
