package com.vellatra.jdaf.pcollection;

import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

/**
 * A row of Columns and the same as a row in a database table.
 */
public class Row extends PCollection {

	private static final long serialVersionUID = 1L;
	RowMetadata rowMeta = null;
	Column columns[] = null;

	/**
	 * Row constructor. Used by JDAF internal only.
	 */
	Row() {
		setId(IdFactory.getInstance().getId());
	}

	/**
	 * Row constructor. No name is set.
	 */
	public Row(RowMetadata rm) {
		setId(IdFactory.getInstance().getId());
		init(rm);
	}

	/**
	 * Row constructor.
	 * 
	 * @param name
	 *            The name of the Row.
	 */
	public Row(String name, RowMetadata rm) {
		super(name);
		setId(IdFactory.getInstance().getId());
		init(rm);
	}

	@Override
	public String getName() {
		// An unset or empty name falls back to the metadata name, so an unnamed Row still reports
		// a name.
		if (collectionName == null || collectionName.length() == 0) {
			return rowMeta.getName();
		} else {
			return super.getName();
		}
	}

	/**
	 * Number of columns in this Row.
	 */
	public int size() {
		return columns.length;
	}

	/**
	 * Returns the @see RowMetadata for this Row.
	 */
	public RowMetadata metadata() {
		return rowMeta;
	}

	public RowMetadata getMetadata() {
		return rowMeta;
	}

	/**
	 * Get the Column for target index. The first index is zero. If the index is
	 * outside boundaries and the metadata ignores missing columns, a new Column
	 * object with an unnamed ColumnMetadata is returned.
	 * 
	 * @param idx
	 *            Index
	 */
	public Column column(int idx) {
		// Out of range with ignore-missing set gives a detached placeholder Column; otherwise the
		// array access below throws ArrayIndexOutOfBoundsException.
		if (idx < 0 || idx >= columns.length) {
			if (rowMeta.isIgnoreColumnNotExist()) {
				return new Column(new ColumnMetadata("", 10));
			}
		}
		return columns[idx];
	}

	/**
	 * Column. Returns a @see Column for target name (@see RowMetadata).
	 * 
	 * @param name
	 *            Columnname.
	 */
	public Column column(String name) {
		int i = rowMeta.columnIndex(name);
		// A missing name either yields a detached placeholder Column or is handed to Throw; writes
		// to a placeholder never reach this Row.
		if (i < 0) {
			if (rowMeta.isIgnoreColumnNotExist()) {
				return new Column(new ColumnMetadata("", 10));
			} else {
				Throw.columnNameNotFound(name);
			}
		}
		return columns[i];
	}

	public boolean columnExists(String columnName) {
		return rowMeta.columnExists(columnName);
	}

	/**
	 * Reinitiate the Row. All Columns are set to null.
	 */
	@Override
	public void init() {
		// Only the values are reset; the metadata and the Column objects stay the same.
		for (int i = 0; i < size(); i++) {
			column(i).setNull();
		}
	}

	/**
	 * Checking is performed to see if the target name exist in the
	 * RowMetadata.
	 * 
	 * @param name
	 *            Column name.
	 */
	public boolean nameExist(String name) {
		return rowMeta.column(name) == null ? false : true;
	}

	@Override
	public boolean isRow() {
		return true;
	}

	/**
	 * @see PCollection Converts the Row to a Vector. The Vectors length is set
	 *      to the number of Columns in the Row and the Columns are put into
	 *      the Vector in their initial order.
	 */
	@Override
	public Vector toVector() {
		Vector v = new Vector(columns.length);
		for (int i = 0; i < columns.length; i++) {
			v.add(columns[i]);
		}

		return v;
	}

	/**
	 * Converts the Column in this Row to a Properties and returns it. Only the
	 * non-null Col.s are stored in the returned Properties. The Col name is set
	 * as key and the Column value as value in the Properties.
	 */
	public Properties toProperties() {
		Properties p = new Properties();
		for (int i = 0; i < size(); i++) {
			// Null and non-getable columns are left out, so an absent key can mean either case.
			if (column(i).isNull() || column(i).isGetable() == false) {
				continue;
			} else {
				String name = column(i).getName();
				p.setProperty(name, column(i).toString());
			}
		}

		return p;
	}

	/**
	 * Replaces a Column reference with a new Column reference in the internal
	 * columns array.
	 * 
	 * @param idx
	 *            Position for the Column to set.
	 * @param col
	 *            The new Column reference.
	 */
	public void setColumn(int idx, Column col) {
		columns[idx] = col;
	}

	/**
	 * @see PCollection
	 */
	@Override
	public void write(PrintStream ps) {
		ps.println(toString());
	}

	/**
	 * @see PCollection
	 */
	@Override
	public PCollection copy() {
		// The copy gets a new id and shares this Row's RowMetadata; only the Columns are copied.
		Row r = new Row(collectionName, rowMeta);

		for (int i = 0; i < columns.length; i++) {
			r.columns[i] = (Column) columns[i].copy();
		}

		return r;
	}

	/**
	 * Copies this row and add a new column with the specified value.
	 * 
	 * @param cm
	 * @param value
	 * @return A copy of this row including the new column.
	 */
	public Row copyAndAddColumn(ColumnMetadata cm, Object value) {
		// A one-column metadata is composed with this Row, so a name already in this Row takes the
		// new value, because compose applies the second row last.
		RowMetadata rm = new RowMetadata(0);
		rm.add(cm);
		Row r = rm.createRow();
		r.column(0).setObject(value);
		return compose(this, r);
	}

	/**
	 * Copies the column values from source row to this row. This method
	 * requires the exact same metadata on both rows.
	 * 
	 * @param row
	 *            A row from which values will be copied.
	 */
	public void copyValues(Row row) {
		// Copies by position; the source must have at least as many columns as this Row.
		for (int i = 0; i < columns.length; i++) {
			columns[i].copyValue(row.columns[i]);
		}
	}

	/**
	 * Copies the column values from source row to this row, looking up the
	 * source column by its name on target. This method requires that target
	 * metadata is a superset of source metadata.
	 * 
	 * @param fromRow
	 *            A row from which values will be copied.
	 */
	public void copyValuesByColumnNames(Row fromRow) {
		RowMetadata fromRM = fromRow.getMetadata();
		for (int from = 0; from < fromRM.size(); ++from) {
			// Source columns whose name is not in this Row are skipped.
			int to = rowMeta.columnIndex(fromRM.column(from).getName());
			if (to >= 0) {
				columns[to].copyValue(fromRow.columns[from]);
			}
		}
	}

	/**
	 * Copies the column values from source row to this row, looking up the
	 * source column by its name on target. This method requires that target
	 * metadata is a superset of source metadata. Only copies values for
	 * non-null source columns.
	 * 
	 * @param fromRow
	 *            A row from which values will be copied.
	 */
	public void copyValuesByColumnNamesIfNotNull(Row fromRow) {
		RowMetadata fromRM = fromRow.getMetadata();
		for (int from = 0; from < fromRM.size(); ++from) {
			// Null source values are skipped, so existing target values are kept.
			if (!fromRow.columns[from].isNull()) {
				int to = rowMeta.columnIndex(fromRM.column(from).getName());
				if (to >= 0) {
					columns[to].copyValue(fromRow.columns[from]);
				}
			}
		}
	}

	/**
	 * Copies the column values from source row to this row, looking up the
	 * source column by its position in an integer array. This method requires
	 * that target metadata is a superset of source metadata.
	 * 
	 * @param fromRow
	 *            A row from which values will be copied.
	 */
	public void copyValuesFrom(int[] from, Row fromRow) {
		// Target index i takes source index from[i]; with from = {2, 0}, source column 2 goes to
		// column 0 and source column 0 goes to column 1.
		for (int i = 0; i < from.length; ++i) {
			columns[i].copyValue(fromRow.columns[from[i]]);
		}
	}

	public void copyValuesTo(int[] to, Row toRow) {
		for (int i = 0; i < to.length; ++i) {
			// This is the reverse of copyValuesFrom: this Row's column i goes to toRow's column
			// to[i].
			toRow.columns[to[i]].copyValue(columns[i]);
		}
	}

	/**
	 * Copies the column values from source row to target row, looking up the
	 * target & source column by its position in an integer array. This method
	 * requires that target metadata is a superset of source metadata.
	 * 
	 * @param fromRow
	 *            A row from which values will be copied.
	 */
	public void copyValues(int[] to, int[] from, Row fromRow) {
		// to and from are parallel arrays; from must be at least as long as to.
		for (int i = 0; i < to.length; ++i) {
			columns[to[i]].copyValue(fromRow.columns[from[i]]);
		}
	}

	/**
	 * Trims, then pads on the right with spaces; it never truncates. pad(" ab", 5) gives "ab   ".
	 */
	private String pad(String s, int len) {
		for (s = s.trim(); s.length() < len; s += " ") {
		}
		return s;
	}

	/**
	 * One Column per ColumnMetadata, in metadata order, so column indexes match metadata indexes.
	 */
	private void init(RowMetadata rm) {
		if (rm == null) {
			Throw.rowMetadataIsNull();
		}

		rowMeta = rm;

		int nc = rm.size();
		columns = new Column[nc];

		for (int i = 0; i < nc; i++) {
			columns[i] = new Column(rm.column(i));
		}
	}

	/**
	 * Compares column values by position only; names and metadata are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Row))
			return false;
		Row r = (Row) o;
		if (columns.length != r.columns.length)
			return false;
		for (int i = 0; i < columns.length; ++i) {
			if (!columns[i].equals(r.columns[i]))
				return false;
		}
		return true;
	}

	/**
	 * Only this Row's columns are checked, and names missing in the other Row are ignored, so
	 * a.equalsByColumnNames(b) can differ from b.equalsByColumnNames(a).
	 */
	public boolean equalsByColumnNames(Object o) {
		if (!(o instanceof Row))
			return false;
		Row fromRow = (Row) o;
		for (int to = 0; to < rowMeta.size(); ++to) {
			String colName = rowMeta.column(to).getName();
			// These four columns never take part in the comparison.
			if (colName.equals("STATUS_KODE") || colName.equals("UNIK_ID") || colName.equals("ROW_OPDAT_USER_ID")
					|| colName.equals("ROW_OPDAT_STMP")) {
				continue;
			}
			int from = fromRow.getMetadata().columnIndex(colName);
			if (from >= 0) {
				if (!columns[to].equals(fromRow.columns[from]))
					return false;
			}
		}
		return true;
	}

	/**
	 * Marks every column whose value object is null, so clearIndicatedNulls can later turn exactly
	 * those back into plain nulls.
	 */
	public void setIndicatedNulls() {
		int s = rowMeta.size();
		for (int i = 0; i < s; ++i) {
			Column col = columns[i];
			if (col.toObject() == null) {
				col.setIndicatedNull();
			}
		}
	}

	public void clearIndicatedNulls() {
		int s = rowMeta.size();
		for (int i = 0; i < s; ++i) {
			Column col = columns[i];
			if (col.isIndicatedNull()) {
				col.setNull();
			}
		}

	}

	/**
	 * Row2 is applied after row1, so on a shared column name row2's value wins.
	 */
	public static Row compose(Row row1, Row row2) {
		RowMetadata rm = RowMetadata.compose(row1.getMetadata(), row2.getMetadata());
		return compose(rm, row1, row2);
	}

	public static Row compose(RowMetadata rowMetadata, Row row1, Row row2) {
		Row result = rowMetadata.createRow();
		// A null row is skipped, and its columns stay null in the result.
		if (row1 != null)
			result.copyValuesByColumnNames(row1);
		if (row2 != null)
			result.copyValuesByColumnNames(row2);
		return result;
	}

	public static Row removeColumn(Row row, String columnName) {

		// A missing name gives a copy, so the result is never the input Row.
		if (row.columnExists(columnName) == false || columnName == null)
			return row.copy().toRow();

		RowMetadata rm = row.getMetadata();
		ColumnMetadata[] cm = rm.getColumnMetadata();
		RowMetadata rm2 = new RowMetadata(rm.getName(), 0);
		int i;
		for (i = 0; i < cm.length; ++i) {
			// Matching ignores case, so every column whose name differs only in case is dropped
			// too.
			if (columnName.equalsIgnoreCase(cm[i].getName()) == false) {
				rm2.add(cm[i]);
			}
		}
		// The new metadata keeps the original name; values are carried over by column name.
		return compose(rm2, row, null);
	}

	/**
	 * Row specific toString method. Returns the row with metadata as a table of
	 * index, name, datatype and value for each column.
	 */
	@Override
	public String toString() {

		StringBuilder s = new StringBuilder(2048);
		String sep;
		int i;
		// Name and datatype widths are at least 2, plus 4 spacing; a longest name "AMOUNT" gives a
		// width of 10.
		int nameLength = 2;
		int datatypeLength = 2;
		int indexLength;
		int len;

		for (i = 0; rowMeta != null && i < rowMeta.size(); ++i) {
			len = rowMeta.column(i).getName().length();
			if (len > nameLength) {
				nameLength = len;
			}
			len = rowMeta.column(i).getType().getName().length();
			if (len > datatypeLength) {
				datatypeLength = len;
			}
		}
		indexLength = 7; // 6 digit volume
		nameLength += 4;
		datatypeLength += 4;

		s.append(super.toString());
		s.append("\n");
		s.append("  ");
		s.append(pad("index", indexLength));
		s.append(pad("name", nameLength));
		s.append(pad("datatype", datatypeLength));
		s.append("value");
		s.append("\n");
		sep = "------------------------------------------------------------------------\n";
		s.append(sep);

		// With no columns or metadata, only the header and the two separator lines are output.
		if (columns == null || rowMeta == null) {
			// try to continue anyway
		} else {
			for (i = 0; i < rowMeta.size(); i++) {
				ColumnMetadata cm = columns[i].getMetadata();
				// Columns without metadata are left out of the table, so printed indexes may skip
				// numbers.
				if (cm == null)
					continue;

				s.append("  ");
				s.append(pad(new Long(i).toString(), indexLength));
				s.append(pad(cm.getName(), nameLength));
				s.append(pad(cm.getType().getName(), datatypeLength));
				Column c = columns[i];
				if (c == null || c.isNull()) {
					s.append("null");
				} else if (c.isAlphanumeric()) {
					s.append('"');
					s.append(c.toString());
					s.append('"');
				} else {
					s.append(c.toString());
				}
				s.append("\n");
			}
		}
		s.append(sep);
		return s.toString();
	}
}
