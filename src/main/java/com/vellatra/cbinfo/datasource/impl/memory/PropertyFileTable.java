/*
 * Exposes a Java properties file as a two-column key/value table. reload rereads the file only
 * when its modification time is newer than that of the last load, and then rebuilds metadata and
 * rows from scratch. getRowList calls reload first, so every access picks up changes to the file.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class handles a property file as a temporary table.
 * 
 * A key-value table
 */
public class PropertyFileTable extends RowListTable {
	private static final String KEY								= "key";
	private static final String VALUE							= "value";
	private String 						filename				= null;
	/**
	 * Starts at -1 so the first reload loads the file even when lastModified reports 0.
	 */
	private long    					lastModified			= -1;
	
	/**
	 * Constructor
	 * @param filename
	 */
	public PropertyFileTable(String filename) throws Exception {
		this.filename	= filename;
		
		reload();
	}
	
	/**
	 * Gets the RowList and reloads the RowList if the property file has been modified
	 * @return RowList
	 */
	public RowList getRowList() throws Exception {
		if (filename != null) {
			reload();
		}
		return super.getRowList();
	}
	
	/**
	 * Reloads the table
	 */
	public void reload() throws Exception {
		if (filename != null) {
			File f = new File(filename);
			// A missing file throws at construction and on every later getRowList call.
			if (!f.exists()) {
				throw new Exception("Property file '" + filename + "' doesn't exist");
			}
			long newLastModified = f.lastModified();
			if (newLastModified > lastModified) {
				// Clearing the old metadata and list makes super.getRowList below build a fresh
				// list from the new metadata instead of returning the old rows.
				super.remove();
	
				RowMetadata rm = new RowMetadata(0);
				rm.add(new ColumnMetadata(KEY, 	5));
				rm.add(new ColumnMetadata(VALUE, 	5));
				setRowMeta(rm);
				
				Properties p = new Properties();
				FileInputStream inputStream = new FileInputStream(filename);
				try {
					p.load(inputStream);
				} finally {
					inputStream.close();
				}
				
				RowList rl = super.getRowList();
				// Properties.keys yields Objects, and the double cast relies on load having stored
				// only String keys. Rows follow the hashtable's enumeration order, not the order
				// of lines in the file.
				Enumeration<String> keys = (Enumeration<String>)(Enumeration<?>)p.keys();
				while(keys.hasMoreElements()) {
					Row r = rl.createRow();
					String key   = keys.nextElement();
					String value = p.getProperty(key);
					r.column(KEY).set(key);
					r.column(VALUE).set(value);
				}
				// The timestamp is recorded only after a complete load, so if reading throws, the
				// next call tries the load again.
				lastModified = newLastModified;
			
			}
		}
	}
	
}
