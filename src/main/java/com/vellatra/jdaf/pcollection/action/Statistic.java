/*
 * Summarises selected columns of a RowList into a new list with one row per column, laid out by
 * the shared statistic metadata. Columns are added by index or by name, each with an optional
 * expression. doAction(RowList) resolves them to positions, cached until the metadata object or
 * the column count changes. It then accumulates count, sum, min, max and string values row by row,
 * writes avg and the results, and finally evaluates each expression against the collected values.
 * A single Row is summarised as a one-row list.
 */
package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.expression.ExtendedArrayAdapter;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * Tager en rowlist ind og refererer en statistic-rowlist med nedenstaaende columns
 * 
 * name				Kolonne navn
 * n	          Antal 
 * sum 				Sum
 * avg 				Gennemsnit
 * min 				Minimum
 * max 				Maximum
 * sumexpr    	Udregnet sum udfra udtrykket i expr
 * firststring  Foerste tekst der findes i kolonnen
 * concatstring Alle tekster i kolonnen med komma i mellem
 * 
 */
public class Statistic extends Action {

  public static final int NAME = 0;
  public static final int N = 1;
  public static final int SUM = 2;
  public static final int AVG= 3;
  public static final int MIN = 4;
  public static final int MAX = 5;
  public static final int SUMEXPR = 6;
  public static final int FIRSTSTRING = 7;
  public static final int CONCATSTRING = 8;

	/**
	 * Shared by all instances and built on the first getMetadata call; the constants NAME to
	 * CONCATSTRING are its column positions.
	 */
	private static RowMetadata statRm = null;
	protected RowMetadata lastRowMeta = null;

	protected static final int maxCount = 25;

	protected int count = 0;

	protected int[] colIdx = new int[maxCount];
	protected String[] colName = new String[maxCount];
	protected NumExpression[] sumExpr = new NumExpression[maxCount];

	protected int colCount = 0;
	protected int[] col = null;
	protected String[] name = null;
	
	protected boolean skipNullValues = false;

	public static RowMetadata getMetadata() {
		if (statRm == null) {
			statRm = new RowMetadata(9);
			statRm.set(NAME, new ColumnMetadata("name", 5));
			statRm.set(N, new ColumnMetadata("n", 4));
			statRm.set(SUM, new ColumnMetadata("sum", 2));
			statRm.set(AVG, new ColumnMetadata("avg", 2));
			statRm.set(MIN, new ColumnMetadata("min", 2));
			statRm.set(MAX, new ColumnMetadata("max", 2));
			statRm.set(SUMEXPR, new ColumnMetadata("sumexpr", 2));
			statRm.set(FIRSTSTRING, new ColumnMetadata("firststring", 5));
			statRm.set(CONCATSTRING, new ColumnMetadata("concatstring", 5));
		}
		return statRm;
	}

	public Statistic() {
		getMetadata();
		// A -1 in colIdx means the entry was added by name; doAction checks this to choose between
		// colIdx and colName.
		for (int i = 0; i < maxCount; i++) {
			colIdx[i] = -1;
			colName[i] = "";
			sumExpr[i] = null;
		}
	}

	public Statistic(Action actionBefore) {
		super(actionBefore);
		getMetadata();
		for (int i = 0; i < maxCount; i++) {
			colIdx[i] = -1;
			colName[i] = "";
			sumExpr[i] = null;
		}
	}

	public void addColumn(int idx) {
		if (count >= maxCount)
			return;
		colIdx[count] = idx;
		count++;
	}

	public void addColumn(String name) {
		if (count >= maxCount)
			return;
		colName[count] = name;
		count++;
	}

	public void addColumn(int idx, NumExpression sumExpr) {
		if (count >= maxCount)
			return;
		colIdx[count] = idx;
		this.sumExpr[count] = sumExpr;
		count++;
	}

	public void addColumn(String name, NumExpression sumExpr) {
		if (count >= maxCount)
			return;
		colName[count] = name;
		this.sumExpr[count] = sumExpr;
		count++;
	}

	protected PCollection doAction(Row r) {
		RowList l = new RowList(r.getName(), r.metadata());
		l.add(r);
		return (doAction(l));
	}

	protected PCollection doAction(RowList l) {

		// A null list gives a null result.
		if (l == null)
			return null;

		RowMetadata rm = l.metadata();
		// Positions are resolved when the metadata object changes (reference comparison) or columns
		// are added, and cached for later calls.
		if (rm != lastRowMeta || col == null || col.length != count) {
			lastRowMeta = rm;
			col = new int[count];
			name = new String[count];
			colCount = 0;
			for (int i = 0; i < count; i++) {
				ColumnMetadata cm = null;
				if (colIdx[i] > -1)
					cm = rm.column(colIdx[i]);
				else
					cm = rm.column(colName[i]);
				if (colIdx[i] > -1)
					col[colCount] = colIdx[i];
				else
					col[colCount] = l.metadata().columnIndex(colName[i]);
				name[colCount] = cm.getName();
				colCount++;
			}
		}

		final int SUM_I = 0;
		final int AVG_I = 1;
		final int MIN_I = 2;
		final int MAX_I = 3;
		final int COUNT_I = 4;

		String[] suffix = { "sum", "avg", "min", "max", "count" };
		// The first index of values follows the *_I constants and the second the position in col;
		// NaN marks a sum, min or max that has not yet seen a numeric value.
		double[][] values = new double[suffix.length][colCount];
		String[] firstString = new String[colCount];
		String[] concatString = new String[colCount];

		for (int i = 0; i < colCount; i++) {
			values[SUM_I][i] = Double.NaN;
			values[AVG_I][i] = Double.NaN;
			values[MIN_I][i] = Double.NaN;
			values[MAX_I][i] = Double.NaN;
			values[COUNT_I][i] = 0;
		}

		for (int i = 0; i < l.size(); i++) {
			Row r = l.row(i);
			for (int h = 0; h < colCount; h++) {
				Column c = r.column(col[h]);
				// With skipNullValues false, null cells are counted too, so they lower the
				// average. Example: 2, 4 and null give n 3, sum 6 and avg 2; with skipNullValues
				// true they give n 2 and avg 3.
				if (!c.isNull() || !skipNullValues) { // Skip null values 
					values[COUNT_I][h] = values[COUNT_I][h] + 1;
					if (!c.isNull() && c.isNumeric()) {
						double v = c.toDouble();
						if (Double.isNaN(values[SUM_I][h]))
							values[SUM_I][h] = v;
						else
							values[SUM_I][h] += v;
						if (Double.isNaN(values[MIN_I][h]) || v < values[MIN_I][h])
							values[MIN_I][h] = v;
						if (Double.isNaN(values[MAX_I][h]) || v > values[MAX_I][h])
							values[MAX_I][h] = v;
					} else {
						// Counted null cells and non-numeric cells reach this branch and
						// contribute their string form.
						String s = c.toString();
						if (s != null) {
							if (firstString[h] == null)
								firstString[h] = s;
							// A value is left out only if it equals the whole concatenation so
							// far, ignoring case. Example: "A", "a", "B", "B" give "A, B, B".
							if (concatString[h] == null)
								concatString[h] = s;
							else if (!concatString[h].equalsIgnoreCase(s))
								concatString[h] += ", " + s;
						}
					}
				}
			}
		}

		RowList stat = new RowList(l.getName(), statRm);
		ExtendedArrayAdapter valuesAdapter = new ExtendedArrayAdapter(name, suffix, values);
		for (int h = 0; h < colCount; h++) {
			Row r = stat.createRow();
			r.column(NAME).set(name[h]);
			r.column(N).set(values[COUNT_I][h]);
			// The numeric columns are written only when at least one cell was counted. avg divides
			// by n, which includes non-numeric cells, and it stays NaN when no cell was numeric.
			if (values[COUNT_I][h] > 0) {
				values[AVG_I][h] = values[SUM_I][h] / values[COUNT_I][h];
				r.column(SUM).set(values[SUM_I][h]);
				r.column(AVG).set(values[AVG_I][h]);
				r.column(MIN).set(values[MIN_I][h]);
				r.column(MAX).set(values[MAX_I][h]);
			}
			if (firstString[h] != null)
				r.column(FIRSTSTRING).set(firstString[h]);
			if (concatString[h] != null)
				r.column(CONCATSTRING).set(concatString[h]);
		}

		// Expressions run after all result rows are built; one that throws leaves sumexpr unset
		// for its row, and the others still run.
		for (int h = 0; h < colCount; h++) {
			if (sumExpr[h] != null) {
				try {
					double result = sumExpr[h].evaluate(valuesAdapter);
					stat.row(h).column(SUMEXPR).set(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return stat;
	}

	public void setSkipNullValues(boolean skipNullValues) {
		this.skipNullValues = skipNullValues;
	}
}
