package com.vellatra.jdaf.pcollection.types;

import java.io.Serializable;
import java.sql.Types;

/**
 * The registry of column types by index and name, and the mapping from JDBC column types.
 * Indices: 0 null, 1 boolean, 2 double, 3 int, 4 long, 5 string, 6 timestamp, 7 binary,
 * 9 geometry, 10 object.
 */
public class ColumnTypes {

	/**
	 * The value of an indicated null: a column that is null on purpose, e.g. to be written as SQL
	 * NULL. All instances are equal.
	 */
	public static class NullObject implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean equals(Object o) {
			return o instanceof NullObject;
		}

		public int hashCode() {
			return 0;
		}

		public String toString() {
			return "null";
		}
	}

	private static final ColumnType[] types = new ColumnType[11];

	static {
		ColumnType[] all = { ColumnTypeNull.getInstance(), new ColumnTypeBoolean(), new ColumnTypeDouble(), new ColumnTypeInt(),
				new ColumnTypeLong(), new ColumnTypeString(), new ColumnTypeTimestamp(), new ColumnTypeBinary(),
				new ColumnTypeGeometry(), new ColumnTypeObject() };
		for (int i = 0; i < all.length; i++)
			types[all[i].getIndex()] = all[i];
	}

	private static final ColumnTypes instance = new ColumnTypes();

	public final ColumnType Geometry = types[9];

	private final NullObject nullObject = new NullObject();

	private ColumnTypes() {
	}

	public static ColumnTypes getInstance() {
		return instance;
	}

	/**
	 * The type with this index; an unknown index throws IllegalArgumentException.
	 */
	public ColumnType Type(int idx) {
		if (idx < 0 || idx >= types.length || types[idx] == null)
			throw new IllegalArgumentException("Unknown column type index " + idx);
		return types[idx];
	}

	public NullObject getNull() {
		return nullObject;
	}

	/**
	 * The index of the type with this name, ignoring case, or -1 for an unknown name.
	 */
	public static int getTypeIdx(String name) {
		if (name == null)
			return -1;
		name = name.trim();
		for (int i = 0; i < types.length; i++) {
			if (types[i] != null && types[i].getName().equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/**
	 * The name of the type with this index, or null for an unknown index.
	 */
	public static String getTypeName(int idx) {
		if (idx < 0 || idx >= types.length || types[idx] == null)
			return null;
		return types[idx].getName();
	}

	/**
	 * The type for a JDBC column. A type name containing "geometry" (PostGIS, SQL Server, Oracle
	 * SDO_GEOMETRY) gives geometry; a NUMERIC or DECIMAL without decimals gives int up to 9
	 * digits, long up to 18 and double beyond; SQL types with no match give object.
	 */
	public ColumnType mapJType(int jtype, int precision, int scale, String typeName) {
		if (typeName != null && typeName.toLowerCase().indexOf("geometry") >= 0)
			return Geometry;
		switch (jtype) {
		case Types.BIT:
		case Types.BOOLEAN:
			return types[1];
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return types[3];
		case Types.BIGINT:
			return types[4];
		case Types.NUMERIC:
		case Types.DECIMAL:
			if (scale == 0 && precision > 0 && precision <= 9)
				return types[3];
			if (scale == 0 && precision > 0 && precision <= 18)
				return types[4];
			return types[2];
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return types[2];
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return types[5];
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return types[6];
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return types[7];
		default:
			return types[10];
		}
	}
}
