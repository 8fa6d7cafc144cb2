/*
 * Holds an ordered Vector of child collections and takes a fresh id from IdFactory when
 * constructed. Lookups by name scan from the front and skip null entries. copy builds a new
 * composite from copies of each child, and write and toString walk the children recursively.
 */
package com.vellatra.jdaf.pcollection;

import java.io.PrintStream;
import java.util.Vector;

/**
 * An ordered list of PCollections of any kind, nested composites included. Null elements are
 * allowed.
 */
public class PComposite extends PCollection {

	private static final long serialVersionUID = 1L;

	private Vector vec = new Vector();

	public PComposite() {
		// Every new composite, copies included, draws the next id, so a copy never shares its
		// source's id.
		setId(IdFactory.getInstance().getId());
	}

	public PComposite(String name) {
		super(name);
		setId(IdFactory.getInstance().getId());
	}

	public void add(PCollection p) {
		vec.add(p);
	}

	public void add(int idx, PCollection p) {
		vec.add(idx, p);
	}

	public PCollection get(int idx) {
		return (PCollection) vec.get(idx);
	}

	/**
	 * The first element with this name, or null if there is none.
	 */
	public PCollection get(String name) {
		for (int i = 0; i < vec.size(); i++) {
			PCollection p = get(i);
			// A null name never matches, not even an element whose name is null.
			if (p != null && name != null && name.equals(p.getName()))
				return p;
		}
		return null;
	}

	/**
	 * The first element that is a Column with this name, or null if there is none.
	 */
	public Column getFirstColumnWithName(String name) {
		for (int i = 0; i < vec.size(); i++) {
			PCollection p = get(i);
			if (p != null && p.isColumn() && p.getName() != null && p.getName().equals(name))
				return p.toColumn();
		}
		return null;
	}

	public void set(int idx, PCollection p) {
		vec.set(idx, p);
	}

	public void remove(int idx) {
		vec.remove(idx);
	}

	public int size() {
		return vec.size();
	}

	public void removeAll() {
		vec.clear();
	}

	@Override
	public void init() {
		vec.clear();
	}

	@Override
	public boolean isPComposite() {
		return true;
	}

	@Override
	public Vector toVector() {
		// Changing the returned Vector leaves this composite alone, but its elements are the same
		// objects.
		return (Vector) vec.clone();
	}

	@Override
	public PCollection copy() {
		PComposite c = new PComposite(collectionName);
		// Null slots stay null, so the copy keeps the same size and positions.
		for (int i = 0; i < size(); i++)
			c.add(get(i) == null ? null : get(i).copy());
		return c;
	}

	@Override
	public void write(PrintStream ps) {
		// super.toString gives only the header line; this class's own toString would list the
		// children a second time.
		ps.println(super.toString());
		for (int i = 0; i < size(); i++) {
			if (get(i) == null)
				ps.println("null");
			else
				get(i).write(ps);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append(super.toString());
		sb.append('\n');
		for (int i = 0; i < size(); i++) {
			// A null element appends "null", and a nested composite adds its own End PComposite
			// line.
			sb.append(get(i));
			sb.append('\n');
		}
		sb.append("End PComposite\n");
		return sb.toString();
	}
}
