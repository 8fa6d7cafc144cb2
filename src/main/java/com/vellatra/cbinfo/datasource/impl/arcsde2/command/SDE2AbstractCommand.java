/*
 * Base class shared by the ArcSDE commands. It holds the command name passed to the constructor,
 * plus an optional type, filter and version and the ignore-error and debug flags, all set after
 * construction. Subclasses call printDebug and printDebugStandardInfo, which print to standard
 * output only while debug is on.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Filter;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Version;
import com.vellatra.jdaf.pcollection.Row;

public abstract class SDE2AbstractCommand implements SDE2CommandInterface  {

	protected String commandName = null;
	private String type = null;
	private SDE2Filter filter = null;
	private SDE2Version version = null;
	private boolean ignoreError = false;
	private boolean debug = false;
	
	protected void printDebug(String s) {
		if (this.isDebug()) {
			System.out.println("[" + this.getClass().getSimpleName() + "] " +  this.hashCode() + " " + s);
		}
	}
	/**
	 * Version and filter are evaluated against the input row only when debug is on, and a missing
	 * one prints as an empty string. Errors from that evaluation can therefore only surface in
	 * debug mode.
	 */
	protected void printDebugStandardInfo(Row inputRow) throws Exception {
		if (this.isDebug()) {
			String v, f;
			if (this.version == null) {
				v = "";
			} else {
				v = version.getValue(inputRow);
			}
			if (this.filter == null) {
				f = "";
			} else {
				f = filter.getValue(inputRow);
			}
			printDebug("command='" + this.getName() + "' type='" + this.type + "' version='" + v + "', filter='" + f + "'");
		}
	}
	
	
	
	public boolean isDebug() {
		return this.debug;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isIgnoreError() {
		return this.ignoreError;
	}
	
	public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}
	
	protected SDE2AbstractCommand(String name) {
		this.commandName = name;
	}
	
	@Override
	public String getName() {
		return this.commandName;
	}	
	
	public SDE2Filter getFilter() {
		return filter;
	}
	
	public void setFilter(SDE2Filter filter) {
		this.filter = filter;
	}
	
	public SDE2Version getVersion() {
		return version;
	}
	
	public void setVersion(SDE2Version version) {
		this.version = version;
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	@Override
	public void remove() throws Exception {
		return;
	}
	
	/**
	 * Stores the type lower-cased, so "Point" becomes "point"; null stays null.
	 */
	public void setType(String type) {
		this.type = type;
		if (this.type != null) {
			this.type = type.toLowerCase();
		}
	}
	
	public String getType() {
		return type;
	}
		
	
	
}
