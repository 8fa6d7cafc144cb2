/*
 * Runs grouping, aggregation, counting, selection, update and sort on one small log RowList built
 * fresh for each use. Helper functions and Aggregator group and sum durations, while Count walks
 * nested composites. Update and the row lookup act on the rows of the list itself, and Sort
 * ignores a key with no column.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.cbinfo.datasource.aggregate.Aggregator;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.log.pub.LogUtil;
import com.vellatra.jdaf.pcollection.action.Count;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.pcollection.action.Update;

import org.junit.Assert;
import org.junit.Test;

/**
 * Grouping, counting and selecting rows through the actions.
 */
public class ActionTest {

	/**
	 * Four rows with date and time unset; durations 7, 5, 1, 3 are set as text.
	 */
	private static RowList log() {
		RowMetadata rm = new RowMetadata("log", new ColumnMetadata[] { new ColumnMetadata("msg1", 5), new ColumnMetadata("msg2", 5),
				new ColumnMetadata("date", 5), new ColumnMetadata("time", 5), new ColumnMetadata("duration", 2) });
		RowList rl = rm.createRowList();
		String[][] data = { { "b", "x", "7" }, { "a", "y", "5" }, { "a", "x", "1" }, { "a", "x", "3" } };
		for (int i = 0; i < data.length; i++) {
			Row r = rl.createRow();
			r.column("msg1").set(data[i][0]);
			r.column("msg2").set(data[i][1]);
			r.column("duration").set(data[i][2]);
		}
		return rl;
	}

	@Test
	public void groupAndStatistics() {
		// Groups on msg1 and msg2 in sorted order: (a,x) from durations 1 and 3 gives n 2, sum 4,
		// avg 2; (b,x) comes last.
		RowList stat = LogUtil.statByMsg1AndMsg2(log());
		Assert.assertEquals(3, stat.size());
		Row ax = stat.row(0);
		Assert.assertEquals("a x", ax.column("msg1") + " " + ax.column("msg2"));
		Assert.assertEquals(2, ax.column("n").toLong());
		Assert.assertEquals(4, ax.column("sum").toDouble(), 0);
		Assert.assertEquals(2, ax.column("avg").toDouble(), 0);
		Assert.assertEquals("b x", stat.row(2).column("msg1") + " " + stat.row(2).column("msg2"));
	}

	@Test
	public void predicateGroupsAndCount() throws Exception {
		// Each row goes to the group whose predicate holds: short sums 1 + 3 = 4, long sums 7 + 5
		// = 12.
		Aggregator agg = new Aggregator(Aggregator.TYPE_PREDICATES);
		agg.addGroup("short", new Predicate("duration < 4"));
		agg.addGroup("long", new Predicate("duration >= 4"));
		agg.addColumn("total", "duration", "sum");
		RowList result = agg.getAggregatedRowList(log());
		Assert.assertEquals("short", result.row(0).column("group").toString());
		Assert.assertEquals(4, result.row(0).column("total").toDouble(), 0);
		Assert.assertEquals(12, result.row(1).column("total").toDouble(), 0);

		PComposite pc = new PComposite();
		pc.add(log());
		pc.add(new PComposite());
		pc.add(log().row(0));
		Count count = new Count();
		// Count descends into nested composites: 4 list rows, 0 from the empty composite and 1
		// single row make 5.
		count.execute(pc);
		Assert.assertEquals(5, count.getRowCount());
	}

	@Test
	public void selectSharesRows() throws Exception {
		RowList rl = log();
		// row(String) returns the first row matching the condition and null when none matches.
		Assert.assertEquals(5, rl.row("msg2='y'").column("duration").toDouble(), 0);
		Assert.assertNull(rl.row("msg2='z'"));

		Update update = new Update(new PredicateSelectRows(new Predicate("msg1='a'")));
		update.addExpression("msg2", new StringExpression("'done'"));
		// Only rows with msg1 'a' get msg2 'done', in the list itself; row 0, whose msg1 is 'b',
		// keeps "x".
		update.execute(rl);
		Assert.assertEquals("x", rl.row(0).column("msg2").toString());
		Assert.assertEquals("done", rl.row(3).column("msg2").toString());
	}

	@Test
	public void sortSkipsAnUnknownKey() throws Exception {
		Sort sort = new Sort();
		sort.addColumnDesc("nosuch");
		sort.addColumnAsc("msg2");
		RowList rl = log();
		// The unknown key is skipped and rows sort by msg2 ascending: the three x rows, then y.
		sort.execute(rl);
		Assert.assertEquals("x", rl.row(0).column("msg2").toString());
		Assert.assertEquals("y", rl.row(3).column("msg2").toString());
	}
}
