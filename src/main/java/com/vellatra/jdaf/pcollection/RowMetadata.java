package com.vellatra.jdaf.pcollection;

import java.io.Serializable;
import java.util.Vector;

/**
 * The name and the ordered ColumnMetadata of a Row or RowList. Column names are looked up
 * exactly first and then ignoring case.
 */
public class RowMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = null;
	private Vector columns = new Vector();
	private boolean ignoreColumnNotExist = false;

	public RowMetadata() {
	}

	/**
	 * Holds size empty slots, to be filled with set().
	 */
	public RowMetadata(int size) {
		columns.setSize(size);
	}

	public RowMetadata(String name, int size) {
		this.name = name;
		columns.setSize(size);
	}

	public RowMetadata(String name, ColumnMetadata[] cm) {
		this.name = name;
		for (int i = 0; cm != null && i < cm.length; i++)
			columns.add(cm[i]);
	}

	/**
	 * With ignoreColumnNotExist, see setIgnoreColumnNotExist.
	 */
	public RowMetadata(String name, ColumnMetadata[] cm, boolean ignoreColumnNotExist) {
		this(name, cm);
		this.ignoreColumnNotExist = ignoreColumnNotExist;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int size() {
		return columns.size();
	}

	public void add(ColumnMetadata cm) {
		columns.add(cm);
	}

	public void set(int idx, ColumnMetadata cm) {
		columns.set(idx, cm);
	}

	public void remove(int idx) {
		columns.remove(idx);
	}

	/**
	 * Removes the column with this name; a missing column is ignored.
	 */
	public void remove(String name) {
		int i = columnIndex(name);
		if (i >= 0)
			columns.remove(i);
	}

	public ColumnMetadata column(int idx) {
		return (ColumnMetadata) columns.get(idx);
	}

	public String columnName(int idx) {
		return column(idx).getName();
	}

	/**
	 * Renames the column oldName; a missing column is ignored.
	 */
	public void renameColumn(String oldName, String newName) {
		ColumnMetadata cm = column(oldName);
		if (cm != null)
			cm.setName(newName);
	}

	/**
	 * The column with this name, or null if there is none.
	 */
	public ColumnMetadata column(String name) {
		int i = columnIndex(name);
		return i < 0 ? null : column(i);
	}

	/**
	 * The index of the column with this name, or -1 if there is none.
	 */
	public int columnIndex(String name) {
		if (name == null)
			return -1;
		int n = columns.size();
		for (int i = 0; i < n; i++) {
			ColumnMetadata cm = column(i);
			if (cm != null && name.equals(cm.getName()))
				return i;
		}
		for (int i = 0; i < n; i++) {
			ColumnMetadata cm = column(i);
			if (cm != null && name.equalsIgnoreCase(cm.getName()))
				return i;
		}
		return -1;
	}

	public boolean columnExists(String name) {
		return columnIndex(name) >= 0;
	}

	public boolean columnExist(String name) {
		return columnIndex(name) >= 0;
	}

	public ColumnMetadata[] getColumnMetadata() {
		return (ColumnMetadata[]) columns.toArray(new ColumnMetadata[columns.size()]);
	}

	/**
	 * When set, Row.column() answers a missing column with a detached placeholder instead of
	 * failing.
	 */
	public boolean isIgnoreColumnNotExist() {
		return ignoreColumnNotExist;
	}

	public void setIgnoreColumnNotExist(boolean ignore) {
		ignoreColumnNotExist = ignore;
	}

	public Row createRow() {
		return new Row(this);
	}

	public Row createRow(String name) {
		return new Row(name, this);
	}

	public RowList createRowList() {
		return new RowList(this);
	}

	public RowList createRowList(String name) {
		return new RowList(name, this);
	}

	/**
	 * Copies the ColumnMetadata too.
	 */
	public RowMetadata copy() {
		RowMetadata rm = new RowMetadata(name, 0);
		for (int i = 0; i < size(); i++)
			rm.add(column(i) == null ? null : new ColumnMetadata(column(i)));
		rm.ignoreColumnNotExist = ignoreColumnNotExist;
		return rm;
	}

	/**
	 * Ignores this and copies the argument.
	 */
	public RowMetadata copy(RowMetadata rm) {
		return rm.copy();
	}

	/**
	 * A copy of rm with the columns cm added at the end.
	 */
	public RowMetadata copy(RowMetadata rm, ColumnMetadata[] cm) {
		RowMetadata rm2 = rm.copy();
		for (int i = 0; cm != null && i < cm.length; i++)
			rm2.add(cm[i]);
		return rm2;
	}

	/**
	 * The columns of rm1 followed by those of rm2 whose names rm1 lacks; either may be null.
	 * The result takes rm1's name.
	 */
	public static RowMetadata compose(RowMetadata rm1, RowMetadata rm2) {
		RowMetadata rm = new RowMetadata(rm1 != null ? rm1.getName() : rm2 != null ? rm2.getName() : null, 0);
		for (int i = 0; rm1 != null && i < rm1.size(); i++)
			rm.add(rm1.column(i));
		for (int i = 0; rm2 != null && i < rm2.size(); i++) {
			if (!rm.columnExists(rm2.column(i).getName()))
				rm.add(rm2.column(i));
		}
		return rm;
	}

	/**
	 * Same column names and types in the same order; the metadata name does not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof RowMetadata))
			return false;
		RowMetadata rm = (RowMetadata) o;
		if (rm.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			ColumnMetadata c1 = column(i);
			ColumnMetadata c2 = rm.column(i);
			if (c1 == c2)
				continue;
			if (c1 == null || c2 == null || !c1.getName().equals(c2.getName())
					|| c1.getType().getIndex() != c2.getType().getIndex())
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RowMetadata ").append(name).append(':');
		for (int i = 0; i < size(); i++) {
			ColumnMetadata cm = column(i);
			sb.append(' ').append(cm == null ? "null" : cm.getName() + "(" + cm.getType().getName() + ")");
		}
		return sb.toString();
	}
}
