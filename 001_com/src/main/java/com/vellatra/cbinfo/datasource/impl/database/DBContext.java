/*
 * Reads one database datasource's settings from its XML node: table name, geometry and primary-key
 * columns, schema, column list, filter, where clause and debug flag. Values come first from
 * top-level elements. A table element, when present, replaces the table name and geometry column
 * and is the only source of the key column, schema, column list and filter, with blanks filled
 * from the DBEndpoint defaults. The getters only return what the constructor stored.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

public class DBContext extends StandardMapserverDatasourceContext {

	private final static String WHERE = "where";
	private final static String DBGEOMETRYCOLUMN = "dbgeometrycolumn";
	private final static String GEOMETRYCOLUMN = "geometrycolumn";
	private final static String PKCOLUMN = "pkcolumn";
	private final static String TABLENAME = "tablename";
	private final static String TABLE = "table";
	private final static String NAME = "name";
	private final static String SCHEMA = "schema";
	private final static String FILTER = "filter";
	private final static String COLUMNLIST = "columnlist";
	private final static String DEBUG = "debug";

	/**
	 * All these fields stay null or false when the no-argument constructor is used.
	 */
	private String tableName = null;
	private String where = null;
	private String tableGeoColumn = null;
	private String tablePkColumn = null;
	private String tableSchema = null;
	private String tableColumnList = null;
	private String tableFilter = null;
	private boolean debug = false;

	public DBContext() throws Exception {
		super();
	}

	public DBContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		super(xmlConfig, endpoint);        
		// Without a table element these two are all the table information there is; the key
		// column, schema, column list and filter then stay null.
		tableGeoColumn = XMLTools2.getNodeValue(xmlConfig, DBGEOMETRYCOLUMN);
		tableName = XMLTools2.getNodeValue(xmlConfig, TABLENAME);
		// A table element overrides the values above; missing columns and
		// schema are taken from the endpoint defaults
		Node tableNode = XMLTools2.getNode(xmlConfig, TABLE);        
        
		if (tableNode != null) {
            // A table element whose name attribute is missing or blank, for example name="  ",
            // fails construction with an exception.
            tableName = XMLTools2.getAttribute(tableNode, NAME);
            if (tableName == null || tableName.trim().equals("")) {
                throw new Exception("Tablename missing in DB datasource");
            }
            // This replaces any dbgeometrycolumn value read above, so an absent attribute discards
            // it unless the endpoint supplies a default.
            tableGeoColumn = XMLTools2.getAttribute(tableNode, GEOMETRYCOLUMN);            
            tableColumnList = XMLTools2.getNodeValue(tableNode, COLUMNLIST);
            tableFilter = XMLTools2.getNodeValue(tableNode, FILTER);
            
            // The fallbacks only apply when the endpoint is a DBEndpoint; for any other endpoint a
            // blank attribute stays as read.
            if ((tableGeoColumn == null || tableGeoColumn.equals("")) && endpoint instanceof DBEndpoint) {
                tableGeoColumn = ((DBEndpoint)endpoint).getDefaultTableGeoColumn();               
            }
            tablePkColumn = XMLTools2.getAttribute(tableNode, PKCOLUMN);
            
            if ((tablePkColumn == null || tablePkColumn.equals("")) && endpoint instanceof DBEndpoint) {
                tablePkColumn = ((DBEndpoint)endpoint).getDefaultTablePkColumn();
            } 
            
            tableSchema = XMLTools2.getAttribute(tableNode, SCHEMA);
            
            if ((tableSchema == null || tableSchema.equals("")) && endpoint instanceof DBEndpoint) {
                tableSchema = ((DBEndpoint)endpoint).getTableSchemaDefault();
            }            
        }        
		// Debug and where are read from the top-level node whether or not a table element exists.
		debug = StringUtil.isTrue(XMLTools2.getNodeValue(xmlConfig, DEBUG));
		where = XMLTools2.getNodeValue(xmlConfig, WHERE);
        
	}

	/**
	 * @return Returns the tableGeoColumn.
	 */
	public String getTableGeoColumn() {
		return tableGeoColumn;
	}

	/**
	 * @return Returns the tableName.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @return Returns the tableColumnList.
	 */
	public String getTableColumnList() {
		return tableColumnList;
	}

	/**
	 * @return Returns the tableFilter.
	 */
	public String getTableFilter() {
		return tableFilter;
	}

	/**
	 * @return Returns the where.
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * @return Returns the debug.
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @return Returns the tablePkColumn.
	 */
	public String getTablePkColumn() {
		return tablePkColumn;
	}
    
	/**
	 * @return Returns the tableSchema.
	 */
	public String getTableSchema() {
		return tableSchema;
	}
    
}
