/*
 * Groups a row list and computes per-group statistics, giving one result row per group.
 * TYPE_DISTINCT_VALUES makes the constructor use a Group, and any other value a PredicateGroup;
 * the Statistic wraps that choice. setGroupColumn and addGroup cast to the matching class, so only
 * the method fitting the chosen type can be called without a ClassCastException. addColumn
 * registers each source column with the statistic. getAggregatedRowList then runs the statistic
 * and copies the values into a new row list.
 */
package com.vellatra.cbinfo.datasource.aggregate;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Action;
import com.vellatra.jdaf.pcollection.action.Group;
import com.vellatra.jdaf.pcollection.action.PredicateGroup;
import com.vellatra.jdaf.pcollection.action.Statistic;

import java.util.Vector;

public class Aggregator {
	public static int TYPE_DISTINCT_VALUES = 1;
	public static int TYPE_PREDICATES = 2;

	private Action groups = null;
	private Statistic stat = null;
	/**
	 * destColumnNames, sourceColumnNames and types are parallel lists: index h describes the same
	 * output column in all three.
	 */
	private Vector destColumnNames = new Vector();
	private Vector sourceColumnNames = new Vector();
	private Vector types = new Vector();
	private int type = TYPE_PREDICATES;

	public Aggregator(int type) {
		if (type == TYPE_DISTINCT_VALUES) {
			groups = new Group();
		} else {
			groups = new PredicateGroup();
		}
		this.type = type;
		stat = new Statistic(groups);

	}

	public void setGroupColumn(String groupName) {
			((Group) groups).setColumn(groupName);
			((Group) groups).addAllDistinctValues();

	}

	public void addGroup(String groupName, Predicate predicate) {
		((PredicateGroup) groups).addGroup(groupName, predicate);
	}
	public void addColumn(String destColumnName, String sourceColumnName,
			String aggregationType) {
		stat.addColumn(sourceColumnName);
		destColumnNames.add(destColumnName);
		sourceColumnNames.add(sourceColumnName);
		types.add(aggregationType);
	}

	public RowList getAggregatedRowList(RowList rl) {
		PComposite pcomp = (PComposite) stat.execute(rl);
		RowList result = createRowList();
		for (int i = 0; i < pcomp.size(); i++) {
			RowList groupRL = null;

			groupRL = pcomp.get(i).toRowList();
			
			if (groupRL != null) {
				Row resultRow = result.createRow();
				// The group column holds the name of the group's row list.
				resultRow.column("group").set(groupRL.getName());
				for (int h = 0; h < destColumnNames.size(); h++) {
					String destCol = (String) destColumnNames.get(h);
					// Row h of the group's statistics is read for the h-th added column. The
					// column named by that column's aggregation type string supplies the value,
					// stored as a double.
					String type = (String) types.get(h);
					Row groupRow = groupRL.row(h);
					resultRow.column(destCol).set(groupRow.column(type).toDouble());
				}
			}
		}

		return result;
	}

	private RowList createRowList() {
		RowMetadata rm = new RowMetadata(0);
		// column types: 5 = text group name, 2 = numeric aggregate
		rm.add(new ColumnMetadata("group", 5));
		for (int i = 0; i < destColumnNames.size(); i++) {
			rm.add(new ColumnMetadata((String) destColumnNames.get(i), 2));
		}

		return rm.createRowList();
	}
}
