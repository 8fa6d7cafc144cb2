/*
 * Extends the database context with optional owner and read-level column names. They come from the
 * ownercolumn and readlevelcolumn attributes of a table child node in the XML configuration.
 * Missing or empty attributes leave the names null.
 */
package com.vellatra.cbinfo.datasource.impl.embedded;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class EmbeddedContext extends DBContext {

	private static final String OWNERCOLUMN = "ownercolumn";
	private static final String READLEVELCOLUMN = "readlevelcolumn";
	private static final String TABLE = "table";
	private String tableOwnerColumn = null;
	private String tableReadLevelColumn = null;
	
	public String getTableOwnerColumn() {
		return tableOwnerColumn;
	}

	public String getTableReadLevelColumn() {
		return tableReadLevelColumn;
	}

	/**
	 * The no-argument form leaves both column names null.
	 */
	public EmbeddedContext() throws Exception
	{
	}
	
	/**
	 * The parent constructor handles the rest of the configuration before the table node is read.
	 */
	public EmbeddedContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		super(xmlConfig,endpoint);
		Node tableNode = XMLTools2.getNode(xmlConfig, TABLE);
		if(tableNode!=null) {
			String attTableOwnerColumn = XMLTools2.getAttribute(tableNode, OWNERCOLUMN);
			if(attTableOwnerColumn!=null && !attTableOwnerColumn.equals("")) {
				tableOwnerColumn = attTableOwnerColumn;
			}
			String attTableReadLevelColumn = XMLTools2.getAttribute(tableNode, READLEVELCOLUMN);
			if(attTableReadLevelColumn!=null && !attTableReadLevelColumn.equals("")) {
				tableReadLevelColumn = attTableReadLevelColumn;
			}
		}
		
	}
}
