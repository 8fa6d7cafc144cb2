/*
 * Holds one value together with its ColumnMetadata and hands nearly all typing, conversion and SQL
 * transfer to the metadata's ColumnType. Setters pass values through the type's fromObject, so
 * data holds whatever form the type produces, and getters ask the same type to convert it back
 * out. There are two empty states: a Java null, and an indicated null, which is a marker object
 * from ColumnTypes. The metadata instance is shared by reference, including with copies, so
 * renaming one column renames every column that holds the same metadata.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.pcollection.types.ColumnTypeCustomObject;
import com.vellatra.jdaf.pcollection.types.ColumnTypeGetable;
import com.vellatra.jdaf.pcollection.types.ColumnTypeReferential;
import com.vellatra.jdaf.pcollection.types.ColumnTypeSetable;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vellatra.jdaf.pcollection.types.PBlob;
import com.vellatra.jdaf.pcollection.types.PClob;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class Column extends PCollection implements Serializable
{
	// Data member
	private Object data=null;

	// Meta data member
	private ColumnMetadata colMeta=null;

	// Constructors
	public Column(ColumnMetadata cm) {
		// Data starts as null, and the metadata object is stored rather than copied.
		colMeta=cm;
	}
	public Column(boolean b) {
		// Each convenience constructor gives an unnamed column a fixed type index and then stores
		// the value through set(), so the type's fromObject converts it.
		colMeta=new ColumnMetadata("", 1);
		set(b);
	}
	public Column(long l) {
		colMeta=new ColumnMetadata("", 4);
		set(l);
	}
	public Column(double d) {
		colMeta=new ColumnMetadata("", 2);
		set(d);
	}
	public Column(String s) {
		colMeta=new ColumnMetadata("", 5);
		set(s);
	}
	public Column(String name, String value) {
		colMeta=new ColumnMetadata(name, 5);
		set(value);
	}

	// Implementation
	public boolean isColumn() {
		return true;
	}

	public String getName() {
		return colMeta.getName();
	}
	public void setName(String name) {
		// The name is stored in the PCollection parent and, trimmed, in the metadata. getName()
		// reads only the metadata copy, so " id " comes back as "id". A null name updates only the
		// parent.
		super.setName(name);
		if (name!=null) getMetadata().setName(name.trim());
	}

	/**
	 * Access to meta data
	 */
	public ColumnMetadata getMetadata() {
		return colMeta;
	}

	/**
	 * Type checking methods
	 */
	public boolean isBoolean() {
		// A type counts as boolean when it is integral but not numeric, and that is the test
		// compare() uses to reach its boolean branch.
		return colMeta.getType().isIntegral() && !colMeta.getType().isNumeric();
	}

	public boolean isBinary() {
		return colMeta.getType().isBinary();
	}
	public boolean isIntegral() {
		return colMeta.getType().isIntegral();
	}

	public boolean isNumeric() {
		return colMeta.getType().isNumeric();
	}

	public boolean isAlphanumeric() {
		return colMeta.getType().isAlfanumeric();
	}
	public boolean isAlfanumeric() {
		return colMeta.getType().isAlfanumeric();
	}
	public boolean isTimestamp() {
		// These compare the type's index with a fixed constant instead of asking the type for a
		// flag.
		return colMeta.getType().getIndex()==6;
	}
	public boolean isGeometry() {
		return colMeta.getType().getIndex()==9;
	}

	public boolean isSetable() {
		return colMeta.getType().isSetable();
	}
	public boolean isGetable() {
		return colMeta.getType().isGetable();
	}
	public boolean isReferential() {
		return colMeta.getType().isReferential();
	}
	public boolean isCustomObject() {
		return colMeta.getType().isCustomObject();
	}

	/**
	 * Data access methods
	 */
	public boolean isNull() {
		// This is true only for a Java null. An indicated null is a non-null marker object, so it
		// gives false here and true from isIndicatedNull().
		return data==null;
	}
	public boolean isIndicatedNull() {
		return data instanceof ColumnTypes.NullObject;
	}

	public Vector toVector() {
		// The Vector has exactly one element, which may be null.
		Vector v=new Vector(1);
		v.add(data);
		return v;
	}
	public Object toObject() {
		return data;
	}
	public Geometry toGeometry() {
		// Each conversion hands the raw data to the column type, which decides how to produce the
		// requested form.
		return colMeta.getType().toGeometry(data);
	}
	public PBlob toPBlob() {
		return colMeta.getType().toPBlob(data);
	}
	public PClob toPClob() {
		return colMeta.getType().toPClob(data);
	}
	public byte[] toBytes() {
		return colMeta.getType().toBytes(data);
	}
	public boolean toBoolean() {
		return colMeta.getType().toBoolean(data);
	}
	public int toInt() {
		return colMeta.getType().toInt(data);
	}
	public long toLong() {
		return colMeta.getType().toLong(data);
	}
	public double toDouble() {
		return colMeta.getType().toDouble(data);
	}
	public String toString() {
		return colMeta.getType().toString(data);
	}
	public java.sql.Timestamp toTimestamp() {
		return colMeta.getType().toTimestamp(data);
	}
	/**
	 * Data modification methods
	 */
	public void setNull() {
		data=null;
	}
	public void setIndicatedNull() {
		data=ColumnTypes.getInstance().getNull();
	}
	public void set(Geometry g) {
		data=colMeta.getType().fromObject(g);
	}
	public void set(PBlob e) {
		data=colMeta.getType().fromObject(e);
	}
	public void set(PClob e) {
		data=colMeta.getType().fromObject(e);
	}
	public void set(byte[] b) {
		// The byte[] and String setters also give fromObject the current value along with the new
		// one.
		data=colMeta.getType().fromObject(b, data);
	}
	public void set(boolean b) {
		data=colMeta.getType().fromObject(b);
	}
	public void set(Boolean o) {
		data=colMeta.getType().fromObject(o);
	}
	public void set(int i) {
		data=colMeta.getType().fromObject(i);
	}
	public void set(Integer o) {
		data=colMeta.getType().fromObject(o);
	}
	public void set(long l) {
		data=colMeta.getType().fromObject(l);
	}
	public void set(Long o) {
		data=colMeta.getType().fromObject(o);
	}
	public void set(double d) {
		data=colMeta.getType().fromObject(d);
	}
	public void set(Double o) {
		data=colMeta.getType().fromObject(o);
	}
	public void set(String o) {
		data=colMeta.getType().fromObject(o, data);
	}
	public void set(java.sql.Timestamp o) {
		data=colMeta.getType().fromObject(o);
	}
	public void setObject(Object o) {
		// This skips the type's conversion, so later to... calls receive o exactly as stored.
		data=o;
	}

	/**
	 * SQL access methods
	 */
	public void getResultSetObject(int parameterIndex, ResultSet rs) throws SQLException {
		// The SQL methods cast the column type to a capability interface, and a type that does not
		// implement that interface makes the cast throw ClassCastException.
		data=((ColumnTypeGetable)this.colMeta.getType()).getResultSetObject(parameterIndex, rs, this);
	}
	public void getReferentialData() throws SQLException {
		((ColumnTypeReferential)this.colMeta.getType()).getObjectData(this);
	}
	public void getCustomObjectData(Connection con, Row row) throws SQLException {
		data=((ColumnTypeCustomObject)this.colMeta.getType()).getObject(con, row, this);
	}
	public void setStatementObject(int parameterIndex, PreparedStatement stmt) throws SQLException {
		// An indicated null is bound by passing the metadata's JDBC type code in place of a value.
		if (ColumnTypes.getInstance().getNull().equals(toObject()))	((ColumnTypeSetable)this.colMeta.getType()).setStatementObject(parameterIndex, stmt, this.colMeta.getJType());
		else															((ColumnTypeSetable)this.colMeta.getType()).setStatementObject(parameterIndex, stmt, toObject());
	}
	public void updateReferentialData() throws SQLException, IOException {
		((ColumnTypeReferential)this.colMeta.getType()).setObjectData(this);
	}
	public void updateCustomObject(Connection con, Row row) throws SQLException {
		((ColumnTypeCustomObject)this.colMeta.getType()).setObject(con, row, this);
	}
	/**
	 * Methods needed to support sorting, etc
	 */
	public int compare(Column c) {
		// Return -1 if we should be placed BEFORE c
		// Return 0 if we should be placed IN PLACE OF c
		// Return 1 if we should be placed AFTER c
		if (c==this) return 0;
		// Only a Java null sorts first, and two such nulls are equal. An indicated null passes
		// through to the type checks below.
		if (isNull()) {
			if (c.isNull()) return 0;
			return -1;
		}
		if (c.isNull()) return 1;

		// Numerics can be compared numerically, always return values 1, -1 or 0
		if (isNumeric() && c.isNumeric()) {
			// Two integral columns compare as longs, because doubles lose precision:
			// 9007199254740993 and 9007199254740992 differ as longs but become the same double.
			if (isIntegral() && c.isIntegral()) {
				long l1=toLong();
				long l2=c.toLong();
				if (l1<l2) return -1;
				if (l1>l2) return 1;
				return 0;
			}
			// Mixed or fractional numerics compare as doubles.
			double d1=toDouble();
			double d2=c.toDouble();
			if (d1<d2) return -1;
			if (d1>d2) return 1;
			return 0;
		}

		// Booleans sort false before true, always return values 1, -1 or 0
		if (isBoolean() && c.isBoolean()) {
			boolean b1=toBoolean();
			boolean b2=c.toBoolean();
			if (b1==b2) return 0;
			if (b1==false && b2==true) return -1;
			return 1;	// if (b1==true && b2==false)
		}

		/* Compare alphabetically if both are alfanumerics */
		if (isAlfanumeric() && c.isAlfanumeric()) {
			// Identical references give 0 at once, and otherwise the Scandinavian collator from
			// PUtillities decides instead of raw character codes.
			String s1=toString();
			String s2=c.toString();
			if (s1==s2) return 0;
			return PUtillities.getScandinavianCollator().compare(s1, s2);
		}

		// If only the other value is Comparable, its result is negated so the order reads the same
		// from this side. Failing both checks, the string forms are compared.
		if (data instanceof Comparable) return ((Comparable)data).compareTo(c.data);
		if (c.data instanceof Comparable) return -((Comparable)c.data).compareTo(data);

		return PUtillities.compare(toString(), c.toString());
	}
	public PCollection copy() {
		// The copy shares both the metadata instance and the data object, so renaming the copy, or
		// changing a mutable data object, also affects the original.
		Column c=new Column(colMeta);	// Do NOT create a variant with columnType parameter
		c.data=data;					// Share data objects
		return c;
	}
	public void copyValue(Column col) {
		// A type index of 0 on either side leaves this column unchanged. Otherwise the source
		// value is converted through this column's type, which is given the source's type index.
		if (colMeta.getType().getIndex()==0) return;
		if (col.colMeta.getType().getIndex()==0) return;
		data=colMeta.getType().fromObject(col.colMeta.getType().getIndex(), col.data);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Column)) return false;
		Column c=(Column)o;
		// Columns whose type indices differ are never equal. A Java null equals another Java null
		// or the indicated-null marker, from either side, and otherwise data.equals decides.
		if (colMeta.getType().getIndex()!=c.colMeta.getType().getIndex()) return false;
		if (data==null) return (c.data==null || ColumnTypes.getInstance().getNull().equals(c.data));
		if (c.data==null) return ColumnTypes.getInstance().getNull().equals(data);
		return data.equals(c.data);
	}

}
