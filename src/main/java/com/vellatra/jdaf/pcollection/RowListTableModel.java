/*
 * Swing table model over a RowList that converts column values to Boolean, Long or String for
 * display and writes edits back through typed Column setters. It keeps a per-cell editability grid
 * and can hide rows whose boolean indicator column is false, in which case translateRow maps
 * visible indexes to RowList indexes. With a Sort set, every edit re-sorts the rows and carries
 * each row's editability flags along with it.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.pcollection.action.Sort;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RowListTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	RowList rl = null;
	Vector header = null;
	Sort sort = null;
	boolean showOnlySelected = false;
	int indicatorColumn = 0;

	/**
	 * Sized to the rows and columns present at construction; rows added later fall outside it and
	 * isCellEditable reports them as editable.
	 */
	boolean isEditable[][] = null;

	public RowListTableModel(RowList rl) {
		this.rl = rl;
		init();
	}

	public RowListTableModel(RowList rl, Vector header) {
		this.rl = rl;
		this.header = header;
		init();
	}

	private void init() {
		isEditable = new boolean[rl.size()][rl.getMetadata().size()];
		for(int r = 0; r < rl.size(); r++) {
			for(int c = 0; c < rl.getMetadata().size(); c++) {
				isEditable[r][c] = true;
			}
		}
	}

	/**
	 * The sort is kept so that later edits re-sort; the wide deleted-rows event makes listeners
	 * reread the table.
	 */
	public void setSortOrder(Sort sort) {
		this.sort = sort;
		sortRows();

		fireTableRowsDeleted(0, 99999);
	}

	public void showOnlySelectedRows(boolean showSel, int indicatorCol) {
		this.showOnlySelected = showSel;
		this.indicatorColumn = indicatorCol;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The view index is mapped first; null cells become false, 0 or an empty string so
		// renderers always get a value of the column's class.
		row = translateRow(row);
		Row r = rl.row(row);
		if(r != null) {
			Column column = rl.row(row).column(col);
			if(column != null) {
				if(column.isBoolean()) {
					if(column.isNull())
						return new Boolean(false);
					else
						return new Boolean(column.toBoolean());
				} else if(column.isIntegral()) {
					if(column.isNull())
						return new Long(0);
					else
						return new Long(column.toLong());
				} else {
					if(column.isNull())
						return new String("");
					else
						return new String(column.toString());
				}
			}
		}

		return null;
	}

	/**
	 * A null value is only logged and ignored; any other value is dispatched by its runtime type,
	 * and anything that is not Double, Integer, Long or Boolean is cast to String.
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		int viewRow = row;
		row = translateRow(row);
		Column column = rl.row(row).column(col);
		if(value == null) {
			System.out.println("value er null r/k : " + row + " " + col);
			return;
		}

		if(value instanceof Double) {
			column.set(((Double) value).doubleValue());
		} else if(value instanceof Integer) {
			column.set(((Integer) value).intValue());
		} else if(value instanceof Long) {
			column.set(((Long) value).longValue());
		} else if(value instanceof Boolean) {
			column.set(((Boolean) value).booleanValue());
		} else {
			column.set(((String) value).toString());
		}

		// The view index is reported because listeners work in visible rows, not RowList rows.
		fireTableCellUpdated(viewRow, col);

		if(sort != null) {
			sortRows();
			fireTableRowsDeleted(0, 999);
		}
	}

	// Sorts the RowList and moves each row's editability flags along with the row.
	private void sortRows() {
		// Flags are keyed by Row identity, not equals, so rows with equal values keep their own
		// flags after sorting.
		IdentityHashMap flags = new IdentityHashMap();
		for(int r = 0; r < isEditable.length && r < rl.size(); r++)
			flags.put(rl.row(r), isEditable[r]);
		sort.execute(rl);
		for(int r = 0; r < isEditable.length && r < rl.size(); r++) {
			boolean[] f = (boolean[]) flags.get(rl.row(r));
			// A row without recorded flags gets an all-editable array.
			if(f == null) {
				f = new boolean[rl.getMetadata().size()];
				Arrays.fill(f, true);
			}
			isEditable[r] = f;
		}
	}

	@Override
	public String getColumnName(int idx) {
		if(header == null) {
			return rl.getMetadata().column(idx).getName();
		} else {
			return (String) header.get(idx);
		}
	}

	@Override
	public int getRowCount() {
		// Counts the rows whose indicator column is true, matching what translateRow can reach.
		if(showOnlySelected) {
			int n = 0;
			for(int i = 0; i < rl.size(); i++) {
				if(rl.row(i).column(indicatorColumn).toBoolean()) {
					n++;
				}
			}
			return n;
		} else
			return rl.size();
	}

	@Override
	public int getColumnCount() {
		return rl.getMetadata().size();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		row = translateRow(row);
		// Cells outside the grid, from rows or columns added later, count as editable.
		if(row < isEditable.length && col < isEditable[row].length)
			return isEditable[row][col];
		else
			return true;
	}

	public void setEditable(int row, int col, boolean value) {
		row = translateRow(row);
		isEditable[row][col] = value;
	}

	@Override
	public Class getColumnClass(int col) {
		// Taken from the first visible row's value, so the JTable picks a Boolean, Long or String
		// renderer; an empty table gives Object.
		Object value = getRowCount() == 0 ? null : getValueAt(0, col);
		return value == null ? Object.class : value.getClass();
	}

	// Maps a visible row index to the underlying row index when only selected rows are shown.
	private int translateRow(int row) {
		// Example: indicators false, true, true and view row 1 give n=0 at i=1 and n=1 at i=2,
		// where break stops i from advancing, so 2 is returned.
		if(showOnlySelected) {
			int n = -1;
			int i = 0;
			for(i = 0; i < rl.size() && n < row; i++) {
				if(rl.row(i).column(indicatorColumn).toBoolean()) {
					n++;
					if(n == row) {
						break;
					}
				}
			}
			if(n == row) {
				return i;
			} else
				return -1;
		} else {
			return row;
		}
	}
}
