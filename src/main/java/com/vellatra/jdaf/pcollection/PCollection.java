package com.vellatra.jdaf.pcollection;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of the data model: a named collection with an id, which is a Column, a Row, a RowList or
 * a PComposite. The is* methods tell which; each to* method returns this object as that class,
 * or null when it is another kind.
 */
public abstract class PCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String collectionName = null;
	private Object id = null;

	public PCollection() {
	}

	public PCollection(String name) {
		collectionName = name;
	}

	public String getName() {
		return collectionName;
	}

	public void setName(String name) {
		collectionName = name;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public boolean isColumn() {
		return false;
	}

	public boolean isRow() {
		return false;
	}

	public boolean isRowList() {
		return false;
	}

	public boolean isPComposite() {
		return false;
	}

	public Column toColumn() {
		return isColumn() ? (Column) this : null;
	}

	public Row toRow() {
		return isRow() ? (Row) this : null;
	}

	public RowList toRowList() {
		return isRowList() ? (RowList) this : null;
	}

	public PComposite toPComposite() {
		return isPComposite() ? (PComposite) this : null;
	}

	/**
	 * The non-null values by name; only a Row has any.
	 */
	public Properties toProperties() {
		return new Properties();
	}

	/**
	 * Clears the content; the name, id and metadata stay.
	 */
	public void init() {
	}

	/**
	 * The elements of this collection.
	 */
	public abstract Vector toVector();

	/**
	 * A deep copy of the values; metadata objects are shared.
	 */
	public abstract PCollection copy();

	public void write(PrintStream ps) {
		ps.println(toString());
	}

	/**
	 * One header line: the kind, the name and the id.
	 */
	public String toString() {
		return getClass().getSimpleName() + " name=" + getName() + " id=" + id;
	}
}
