package com.vellatra.jdaf.pcollection.types;

import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The type of a column: its index and name, what kind of value it holds, and the conversions a
 * Column runs on every set (fromObject, into the type's own Java class) and every get (to*).
 * The to* conversions accept a value of any of the types, so a subclass only says which class it
 * stores. Null and the indicated-null object convert to null, false or 0.
 */
public abstract class ColumnType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int index;
	private final String name;

	protected ColumnType(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public boolean isIntegral() {
		return false;
	}

	public boolean isNumeric() {
		return false;
	}

	public boolean isAlfanumeric() {
		return false;
	}

	public boolean isBinary() {
		return false;
	}

	public boolean isGetable() {
		return this instanceof ColumnTypeGetable;
	}

	public boolean isSetable() {
		return this instanceof ColumnTypeSetable;
	}

	public boolean isReferential() {
		return this instanceof ColumnTypeReferential;
	}

	public boolean isCustomObject() {
		return this instanceof ColumnTypeCustomObject;
	}

	/**
	 * Whether a database column can be declared with this type.
	 */
	public boolean isDefineable() {
		return isGetable() && isSetable();
	}

	/**
	 * Whether a JDBC column of this SQL type, precision and scale maps to this type.
	 */
	public boolean mapsToJType(int jtype, int precision, int scale) {
		ColumnType t = ColumnTypes.getInstance().mapJType(jtype, precision, scale, null);
		return t != null && t.getIndex() == index;
	}

	/**
	 * Converts a value into the class this type stores.
	 */
	public abstract Object fromObject(Object o);

	/**
	 * The current value is given for types that write into it; the others ignore it.
	 */
	public Object fromObject(Object o, Object current) {
		return fromObject(o);
	}

	/**
	 * Converts a value held by a column of the type with index typeIdx.
	 */
	public Object fromObject(int typeIdx, Object o) {
		return fromObject(o);
	}

	protected static boolean isNull(Object o) {
		return o == null || o instanceof ColumnTypes.NullObject;
	}

	public String toString(Object o) {
		if (isNull(o))
			return null;
		if (o instanceof String)
			return (String) o;
		if (o instanceof Geometry)
			return new WKTWriter().write((Geometry) o);
		if (o instanceof byte[])
			return new String((byte[]) o, StandardCharsets.UTF_8);
		if (o instanceof PClob)
			return ((PClob) o).getString();
		if (o instanceof Clob)
			return readClob((Clob) o);
		return o.toString();
	}

	public boolean toBoolean(Object o) {
		if (isNull(o))
			return false;
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		return StringUtil.isTrue(toString(o));
	}

	public double toDouble(Object o) {
		if (isNull(o))
			return 0;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue() ? 1 : 0;
		if (o instanceof java.util.Date)
			return ((java.util.Date) o).getTime();
		return Double.parseDouble(toString(o).trim());
	}

	public long toLong(Object o) {
		if (isNull(o))
			return 0;
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue() ? 1 : 0;
		if (o instanceof java.util.Date)
			return ((java.util.Date) o).getTime();
		String s = toString(o).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(s);
		}
	}

	public int toInt(Object o) {
		return (int) toLong(o);
	}

	/**
	 * Text is read as "yyyy-mm-dd hh:mm:ss[.f]", with a "T" or nothing after the date also
	 * accepted; a number is milliseconds since 1970.
	 */
	public Timestamp toTimestamp(Object o) {
		if (isNull(o))
			return null;
		if (o instanceof Timestamp)
			return (Timestamp) o;
		if (o instanceof java.util.Date)
			return new Timestamp(((java.util.Date) o).getTime());
		if (o instanceof java.time.LocalDateTime)
			return Timestamp.valueOf((java.time.LocalDateTime) o);
		if (o instanceof java.time.OffsetDateTime)
			return Timestamp.from(((java.time.OffsetDateTime) o).toInstant());
		if (o instanceof Number)
			return new Timestamp(((Number) o).longValue());
		String s = toString(o).trim();
		if (s.length() == 10)
			s += " 00:00:00";
		else if (s.length() > 10 && s.charAt(10) == 'T')
			s = s.substring(0, 10) + " " + s.substring(11);
		return Timestamp.valueOf(s);
	}

	/**
	 * Text is read as WKT and bytes as WKB.
	 */
	public Geometry toGeometry(Object o) {
		if (isNull(o))
			return null;
		if (o instanceof Geometry)
			return (Geometry) o;
		try {
			if (o instanceof byte[])
				return new WKBReader().read((byte[]) o);
			return new WKTReader().read(toString(o));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a geometry: " + e.getMessage(), e);
		}
	}

	public byte[] toBytes(Object o) {
		if (isNull(o))
			return null;
		if (o instanceof byte[])
			return (byte[]) o;
		if (o instanceof PBlob)
			return ((PBlob) o).getBytes();
		if (o instanceof Blob)
			return readBlob((Blob) o);
		if (o instanceof Geometry)
			return new WKBWriter().write((Geometry) o);
		return toString(o).getBytes(StandardCharsets.UTF_8);
	}

	public PBlob toPBlob(Object o) {
		if (isNull(o))
			return null;
		if (o instanceof PBlob)
			return (PBlob) o;
		return new PBlob(toBytes(o));
	}

	public PClob toPClob(Object o) {
		if (isNull(o))
			return null;
		if (o instanceof PClob)
			return (PClob) o;
		return new PClob(toString(o));
	}

	/**
	 * For getable types: the column value of the current result set row, converted by this type.
	 */
	public Object getResultSetObject(int parameterIndex, ResultSet rs, Column col) throws SQLException {
		Object o = rs.getObject(parameterIndex);
		return o == null ? null : fromObject(o);
	}

	/**
	 * For setable types: binds the value, a geometry as WKT.
	 */
	public void setStatementObject(int parameterIndex, PreparedStatement stmt, Object o) throws SQLException {
		if (o instanceof Geometry)
			stmt.setString(parameterIndex, toString(o));
		else
			stmt.setObject(parameterIndex, o);
	}

	/**
	 * For setable types: binds SQL NULL of the JDBC type.
	 */
	public void setStatementObject(int parameterIndex, PreparedStatement stmt, int jtype) throws SQLException {
		stmt.setNull(parameterIndex, jtype);
	}

	private static String readClob(Clob c) {
		try (Reader r = c.getCharacterStream()) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			for (int n; (n = r.read(buf)) > 0;)
				sb.append(buf, 0, n);
			return sb.toString();
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("Reading CLOB: " + e.getMessage(), e);
		}
	}

	private static byte[] readBlob(Blob b) {
		try (InputStream in = b.getBinaryStream()) {
			return in.readAllBytes();
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("Reading BLOB: " + e.getMessage(), e);
		}
	}

	public String toString() {
		return name;
	}
}
