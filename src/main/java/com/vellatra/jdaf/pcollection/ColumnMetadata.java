/*
 * Describes one column: its name, JDBC type code, precision, scale, nullability and the ColumnType
 * that Column hands its conversions to. Constructors either take the ColumnType from an index in
 * ColumnTypes, map it from a JDBC type, precision, scale and type name, or read all of these from
 * one ResultSetMetaData column. The is... methods forward to the ColumnType. setType accepts only
 * a type that maps to the stored JDBC type, precision and scale.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.pcollection.types.ColumnType;
import com.vellatra.jdaf.pcollection.types.ColumnTypeNull;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ColumnMetadata implements Serializable
{
	/**
	 * Defaults are JDBC type 0, zero sizes, nullable true and the null column type, which remain
	 * in place for any field a constructor does not set.
	 */
	private String name=null;
	private int jtype=0;
	private int jsize=0;
	private int precision=0;
	private int scale=0;
	private boolean nullable=true;
	private ColumnType columnType=ColumnTypeNull.getInstance();
		
	public ColumnMetadata(String name, int type)
	{
		// name.trim() throws NullPointerException when the name is null.
		this.name=name.trim();
		columnType=ColumnTypes.getInstance().Type(type);		
	}
	
	/**
	 * Fields are copied one by one, and the ColumnType instance is shared rather than cloned.
	 */
	public ColumnMetadata(ColumnMetadata cm) {
		name=cm.name;
		jtype=cm.jtype;
		precision=cm.precision;
		scale=cm.scale;
		nullable=cm.nullable;
		columnType=cm.columnType;
	}
	
	public ColumnMetadata(String name, int type, boolean isAutomatic, boolean isDescriptive) {
		this.name=name.trim();
		columnType=ColumnTypes.getInstance().Type(type);		
	}
	
	/**
	 * The ColumnType is derived from JDBC type, precision, scale and database type name, and an
	 * SQLException from mapJType propagates to the caller.
	 */
	public ColumnMetadata(String name, int jtype, String typeName, int precision, int scale, boolean nullable) throws SQLException
	{
		this.jtype=jtype;
		this.name=name.trim();
		this.precision=precision;
		this.scale=scale;
		this.nullable=nullable;
		this.columnType=ColumnTypes.getInstance().mapJType(jtype, precision, scale, typeName);				
	}
	
	public ColumnMetadata(String name, int typeIdx, int jtype, String typeName, int precision, int scale, boolean nullable) throws SQLException
	{
		this.jtype=jtype;
		this.name=name.trim();
		this.precision=precision;
		this.scale=scale;
		this.nullable=nullable;
		// The JDBC details are stored as given, but the ColumnType comes from the index, so the
		// two are not checked against each other here.
		this.columnType=ColumnTypes.getInstance().Type(typeIdx);				
	}
	
	public ColumnMetadata(String name, int typeIdx, int precision, int scale)
	{
		this.name=name.trim();
		this.precision=precision;
		this.scale=scale;
		this.columnType=ColumnTypes.getInstance().Type(typeIdx);				
	}
	
	public ColumnMetadata(String name, ColumnType colType, int precision, int scale)
	{
		this.name=name.trim();
		this.precision=precision;
		this.scale=scale;
		this.columnType=colType;
	}
	
	public ColumnMetadata (int jcol, ResultSetMetaData md) throws SQLException
	{
		// jcol is a JDBC column number counted from 1, and this name is not trimmed.
		this.name=md.getColumnName(jcol);
		try {
			// If getPrecision throws, precision counts as 0, and a precision of 0 falls back to
			// the display size: precision 0 with display size 20 gives 20.
			precision=md.getPrecision(jcol);
		} catch (Exception e) {
			precision=0;
		}
		if (this.precision==0) this.precision=md.getColumnDisplaySize(jcol);
		this.scale=md.getScale(jcol);
		try	{
			// If isNullable throws, nullable keeps its default of true.
			this.nullable=(md.isNullable(jcol)==ResultSetMetaData.columnNullable);
		} catch (Exception e) {
			// Assume nullable if we cannot determine nullable state
		}
		this.jtype=md.getColumnType(jcol);
		this.columnType=ColumnTypes.getInstance().mapJType(jtype, precision, scale, md.getColumnTypeName(jcol));
		// Doubling happens after mapJType has run, so the mapping sees the original precision.
		// With precision 5 and scale 5, precision becomes 10.
		if (columnType.getIndex()==2) {
			// Double the precision of REALs whose precision equals their scale
			if (precision==scale) precision=2*precision;
		}
	}
	
	public ColumnMetadata copy(ColumnMetadata cm) {
		// This copies the argument, not this object.
		return new ColumnMetadata(cm);
	}

	public String getName() {
		return name;
	}
	public ColumnType getType() {
		return columnType;
	}
	public int getJType() {
		return jtype;
	}
	public int getPrecision() {
		return precision;
	}
	public int getScale() {
		return scale;
	}
	public boolean getNullable() {
		return nullable;
	}
	
	
	public boolean isAlfanumeric() {
		return this.columnType.isAlfanumeric();
	}
	public boolean isBinary() {
		return this.columnType.isBinary();
	}
	public boolean isIntegral() {
		return this.columnType.isIntegral();
	}
	public boolean isNumeric() {
		return this.columnType.isNumeric();
	}
	public boolean isGetable() {
		return this.columnType.isGetable();
	}
	public boolean isSetable() {
		return this.columnType.isSetable();
	}
	public boolean isReferential() {
		return this.columnType.isReferential();
	}
	public boolean isDefineable() {
		return this.columnType.isDefineable();
	}
	public boolean isCustomObject() {
		return this.columnType.isCustomObject();
	}
	
	/**
	 * Change type, only if it maps to the column's JDBC type, precision and scale.
	 */
	public void setType(ColumnType ctype, boolean isAutomatic, boolean isDescriptive)
	{
		// When the check fails, the type stays unchanged and the RuntimeException names the
		// column, JDBC type, precision and scale.
		if (ctype.mapsToJType(this.jtype, this.precision, this.scale)) this.columnType=ctype;
		else throw new RuntimeException(ctype.getName()+" for column "+this.name+" does not map to JDBC SQL Type "+this.jtype+", precision "+this.precision+", scale "+this.scale);
	}
	
	public void setName(String name) {
		// A null name throws NullPointerException here, which is why Column.setName checks for
		// null first.
		this.name=name.trim();
	}
}
