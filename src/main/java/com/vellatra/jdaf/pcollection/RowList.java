package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * A RowList contains Rows of data and is often referred to as a Table.
 */
public class RowList extends PCollection {

	private static final long serialVersionUID = 1L;

	private Vector vec = null;
	private RowMetadata rowMeta = null;

	private void internalInit() {
		vec = new Vector();
		setId(IdFactory.getInstance().getId());
	}

	/**
	 * RowList constructor.
	 * 
	 * @param rm
	 *            RowMetadata how you want the Rows in the RowList to look
	 *            like.
	 */
	public RowList(RowMetadata rm) {
		if (rm == null)
			Throw.rowMetadataIsNull();
		internalInit();

		rowMeta = rm;
	}

	/**
	 * RowList constructor.
	 * 
	 * @param name
	 *            Name of following RowList
	 * @param rm
	 *            RowMetadata how you want the Rows in the RowList to look
	 *            like.
	 */
	public RowList(String name, RowMetadata rm) {
		super(name); // setting the name;
		if (rm == null)
			Throw.rowMetadataIsNull();

		internalInit();
		rowMeta = rm;
	}

	/**
	 * Add a Row to the RowList. Doesn't diff with any equalizing Keys & indexes,
	 * but the Metadata is validated before adding to the RowList.
	 */
	public void add(Row r) {
		// Null rows are added without any metadata check; other rows need metadata equal to this
		// list's.
		if (r == null || rowMeta.equals(r.metadata())) {
			vec.add(r);
		} else {
			Throw.wrongRowMetadata();
		}
	}

	/**
	 * Add a RowList to this RowList.
	 * 
	 * @param rl
	 *            Rows from input RowList is added to this RowList. Doesn't
	 *            check for diff with equalizing Keys & indexes.
	 */
	public void add(RowList rl) {
		if (rowMeta.equals(rl.metadata())) {
			// Each row is checked again by add(Row) on top of the list-level check.
			for (int i = 0; i < rl.size(); i++)
				add(rl.row(i));
		} else {
			Throw.wrongRowMetadata();
		}
	}

	public void remove(int idx) {
		// An index at or past the end is ignored; a negative index still throws from Vector.
		if (idx < vec.size())
			vec.remove(idx);
	}

	public void remove(int fromIdx, int toIdx) {
		// Removes the inclusive range by taking fromIdx repeatedly; on 5 rows, remove(1, 3) drops
		// the original rows 1, 2 and 3. It stops early at the end of the list.
		for (int i = fromIdx; i <= toIdx && fromIdx < vec.size(); i++) {
			vec.remove(fromIdx);
		}
	}

	public void removeAll() {
		vec.clear();
	}

	/**
	 * Reinitiate the RowList, clear away all the rows. (@see RowMetadata
	 * anyway is not reinitied).
	 */
	@Override
	public void init() {
		vec.clear();
	}

	/**
	 * Auto-instantiate a Row towards the embedded RowMetadata reference.
	 */
	public Row createRow() {
		Row r = rowMeta.createRow();

		// The Row is already in the list when returned, so callers fill it in place.
		add(r);

		return r;
	}

	/**
	 * Set a row on target index.
	 * 
	 * @param idx
	 *            Index to set row on.
	 * @param r
	 *            New row.
	 */
	public void set(int idx, Row r) {
		if (rowMeta.equals(r.metadata()))
			vec.set(idx, r);
		else
			Throw.wrongRowMetadata();
	}

	/**
	 * Returns the first Row matching the expression. PredicateSelectRows is
	 * used internally. Returns null if no match is found or the expression
	 * fails.
	 * 
	 * @param expression
	 *            The expressional String to use on matching predicate.
	 */
	public Row row(String expression) {
		try {
			PredicateSelectRows select = new PredicateSelectRows(new Predicate(expression));
			RowList result = select.execute(this).toRowList();
			if (result != null && result.size() > 0) {
				return result.row(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Row. For target index, return associated Row.
	 * 
	 * @param idx
	 *            Row index.
	 */
	public Row row(int idx) {
		return (Row) vec.get(idx);
	}

	/**
	 * @see java.util.Vector#indexOf(Object)
	 */
	public int indexOf(Row row) {
		return vec.indexOf(row);
	}

	/**
	 * Return the number of rows in the RowList.
	 */
	public int size() {
		return vec.size();
	}

	/**
	 * if (rowlist.size() == 0) return true;
	 */
	public boolean empty() {
		return size() == 0 ? true : false;
	}

	public RowMetadata metadata() {
		return rowMeta;
	}

	@Override
	public String getName() {
		if (collectionName == null || collectionName.length() == 0) {
			return rowMeta.getName();
		} else {
			return super.getName();
		}
	}

	/**
	 * @see RowList.metadata()
	 */
	public RowMetadata getMetadata() {
		return rowMeta;
	}

	/**
	 * A RowList is always a RowList.
	 */
	@Override
	public boolean isRowList() {
		return true;
	}

	/**
	 * @see PCollection #toVector()
	 */
	@Override
	public Vector toVector() {
		// A shallow clone: the Vector is new but the Rows are shared.
		return (Vector) vec.clone();
	}

	/**
	 * @see PCollection #write(PrintStream)
	 */
	@Override
	public void write(PrintStream ps) {
		ps.println(super.toString());

		for (int i = 0; i < size(); i++) {
			ps.println(row(i));
		}
	}

	/**
	 * @see PCollection
	 */
	@Override
	public PCollection copy() {
		// The copied rows keep the original metadata reference, so the add check relies on
		// RowMetadata.equals accepting the copy.
		RowList rl = new RowList(collectionName, rowMeta.copy());
		for (int i = 0; i < size(); i++) {
			rl.add(row(i).copy().toRow());
		}

		return rl;
	}

	/**
	 * Shares both the metadata and the Row objects with this list.
	 */
	public RowList shallowCopy() {
		RowList rl = new RowList(collectionName, rowMeta);
		for (int i = 0; i < size(); i++) {
			rl.add(row(i));
		}

		return rl;
	}

	/**
	 * Vendes rundt.
	 */
	public void invert() {
		// Builds a new Vector, so vectors returned earlier by toVector keep the old order.
		Vector tmp_vec = new Vector();
		int l = vec.size();
		for (int i = 0; i < l; i++) {
			tmp_vec.add(vec.get(l - i - 1));
		}
		vec = tmp_vec;
	}

	/**
	 * Sorts the rows using the given Comparator.
	 */
	public void sort(Comparator cmp) {
		Object[] arr = vec.toArray();
		// Arrays.sort on objects is stable, so rows that compare equal keep their relative order.
		Arrays.sort(arr, cmp);
		for (int i = 0; i < arr.length; i++) {
			vec.set(i, arr[i]);
		}
	}

	/**
	 * A RowList and its Rows, specific implementation. Each Row is written
	 * followed by an "End RowList" line.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append(super.toString());
		for (int i = 0; i < size(); i++) {
			sb.append(row(i).toString());
			sb.append('\n');
		}
		// A newline follows each row; "End RowList" is written once, after all rows.
		sb.append("End RowList\n");
		return sb.toString();
	}

	public static RowList compose(RowList rl, Row row) {
		RowMetadata rm = RowMetadata.compose(rl.getMetadata(), row.getMetadata());
		return compose(rm, rl, row);
	}

	public static RowList compose(RowMetadata rm, RowList rl, Row row) {
		RowList rl2 = rm.createRowList();
		// Every row is rebuilt against rm by column name; the extra row, if any, goes last.
		for (int i = 0; i < rl.size(); ++i) {
			rl2.add(Row.compose(rm, rl.row(i), null));
		}
		if (row != null) {
			rl2.add(Row.compose(rm, row, null));
		}
		return rl2;
	}

}
