/*
 * Builds a one-off Row from named, typed values: each fluent call (string, integer, floating,
 * timestamp, bool) appends a Field, and build turns the Fields into a RowMetadata, creates a Row
 * from it and fills each column. Column order follows the order of the calls, and each Field
 * records a type code so that the matching typed Column.set overload is used.
 */
package com.vellatra.jdaf.pcollection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class RowBuilder {
	/**
	 * Kept in call order; build never clears it, so calling build again yields a row with every
	 * field added so far.
	 */
	private List<Field> fields = new ArrayList<>(16);

	public Row build() {
		// One ColumnMetadata per field, built from the field's name and type code, so index i of
		// the metadata matches fields.get(i).
		ColumnMetadata[] cmd = new ColumnMetadata[fields.size()];
		for(int i = 0; i < fields.size(); i++) {
			cmd[i] = new ColumnMetadata(fields.get(i).name, fields.get(i).type);
		}
		
		// The metadata name is fixed, so Row.getName returns it unless a name is set on the row.
		RowMetadata rmd = new RowMetadata("metadata", cmd);
		Row row = rmd.createRow();
		for(int i = 0; i < fields.size(); i++) {
			// Each value is placed by looking up its column by name, not by index.
			fields.get(i).setValue(row.column(fields.get(i).name));
		}
		return row;
	}

	public RowBuilder string(String name, String value) {
		fields.add(new Field(name, value));
		return this;
	}
	
	public RowBuilder integer(String name, long value) {
		fields.add(new Field(name, value));
		return this;
	}
	
	public RowBuilder floating(String name, double value) {
		fields.add(new Field(name, value));
		return this;
	}
	
	public RowBuilder timestamp(String name, Timestamp value) {
		fields.add(new Field(name, value));
		return this;
	}
	
	public RowBuilder bool(String name, boolean value) {
		fields.add(new Field(name, value));
		return this;
	}
	
	// Column type codes: 1 bool, 2 floating, 4 integer, 5 string, 6 timestamp
	private class Field {
		int type;
		String name;
		String string;
		long integer;
		double floating;
		Timestamp timestamp;
		boolean bool;
		
		public Field(String name, String value) {
			type = 5;
			this.name = name;
			this.string = value;
		}
		
		public Field(String name, long value) {
			type = 4;
			this.name = name;
			this.integer = value;
		}
		
		public Field(String name, double value) {
			type = 2;
			this.name = name;
			this.floating = value;
		}
		
		public Field(String name, Timestamp value) {
			type = 6;
			this.name = name;
			this.timestamp = value;
		}
		
		public Field(String name, boolean value) {
			type = 1;
			this.name = name;
			this.bool = value;
		}
		
		/**
		 * Only the value slot that matches the code set in the constructor is passed to the
		 * column; the other slots stay at their Java defaults.
		 */
		public void setValue(Column column) {
			switch(type) {
			case 1:
				column.set(bool);
				break;
			case 2:
				column.set(floating);
				break;
			case 4:
				column.set(integer);
				break;
			case 5:
				column.set(string);
				break;
			case 6:
				column.set(timestamp);
				break;
			default:
				throw new RuntimeException("Unsupported type value '" + type+"'");
			}
		}
	}
}
