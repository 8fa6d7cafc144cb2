package com.esri.sde.sdk.client;

import java.io.Serializable;

/**
 * Stand-in for a column definition of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server. The type codes are the ones the callers use:
 * 1 INT16, 2 INT32, 3 FLOAT32, 4 FLOAT64, 5 STRING, 6 BLOB, 7 DATE, 8 SHAPE, 9 RASTER, 10 XML,
 * 11 INT64, 12 UUID, 13 CLOB, 14 NSTRING, 15 NCLOB.
 */
public class SeColumnDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	static final int TYPE_INT16 = 1;
	static final int TYPE_INT32 = 2;
	static final int TYPE_FLOAT32 = 3;
	static final int TYPE_FLOAT64 = 4;
	static final int TYPE_STRING = 5;
	static final int TYPE_BLOB = 6;
	static final int TYPE_DATE = 7;
	static final int TYPE_SHAPE = 8;
	static final int TYPE_XML = 10;
	static final int TYPE_INT64 = 11;
	static final int TYPE_UUID = 12;
	static final int TYPE_CLOB = 13;
	static final int TYPE_NSTRING = 14;
	static final int TYPE_NCLOB = 15;

	private String name;
	private int type;
	private int size;
	private int decimal;
	private boolean allowNulls;

	/**
	 * @param size the largest number of characters of a string column; 0 or less for no limit
	 * @param decimal the number of decimals of a number column; kept only as a description
	 */
	public SeColumnDefinition(String name, int type, int size, int decimal, boolean allowNulls) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.decimal = decimal;
		this.allowNulls = allowNulls;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	int getSize() {
		return size;
	}

	boolean allowsNulls() {
		return allowNulls;
	}
}
