package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

/**
 * Database context object for the database data source implementation.
 * 		Reads parameters from XML datasource from which DB table parameters are optional.
 */
public class DBContext extends StandardMapserverDatasourceContext {
    private static final String WHERE = "where";
    private static final String DBGEOMETRYCOLUMN = "dbgeometrycolumn";
    private static final String GEOMETRYCOLUMN = "geometrycolumn";
    private static final String PKCOLUMN = "pkcolumn";
    private static final String TABLENAME = "tablename";
    private static final String TABLE = "table";
    private static final String NAME = "name";
    private static final String SCHEMA = "schema";
	private static final String FILTER = "filter";
    private static final String COLUMNLIST = "columnlist";
    private static final String DEBUG = "debug";
    /** Name of table (the name attribute of the <table> element takes precedence over the
     * 		<tablename> element). */
    private String tableName = null;
    /** Where condition that limits what data that is read from database. */
    private String where = null;
    /** 
     * Name of the column that holds a geometry. Is initialized from 
     * <dbgeometrycolumn> or the attribute 'geometrycolumn' in the <table> element.
     */
    private String tableGeoColumn = null;
    /** 
     * Name of the primary key column. Is initialized from 
     * the attribute 'pkcolumn' in the <table> element.
     */
    private String tablePkColumn = null;
    /** 
     * The name of the table schema. Is initialized from 
     * the attribute 'schema' in the <table> element.
     */
    private String tableSchema = null;
	// A comma separated list of column names, read from the <columnlist> element of <table>
    private String tableColumnList = null;
	// Filter on the result, read from the <filter> element of <table>
    private String tableFilter = null;

    /** If true, then debug information is written to the log file. */
    private boolean debug = false;
    
    /**
     * Constructor.
     * @throws Exception
     */
    public DBContext() throws Exception {
    	// All table settings stay null and debug stays false with this constructor.
    	super();
    }
    
    /**
     * Constructor. Call from constructor in subclass derived from {@link DBContext}. 
     * 
     * @param xmlConfig 		XML config node.
     * @param endpoint  		Endpoint of this datasource. 
     */
    public DBContext(Node xmlConfig, Endpoint endpoint) throws Exception {
    	// The superclass reads the common datasource settings before the table settings below are
    	// read.
    	super(xmlConfig, endpoint);
    	
    	//	Old variant
        tableGeoColumn = XMLTools2.getNodeValue(xmlConfig, DBGEOMETRYCOLUMN);
        // The old <tablename> and <dbgeometrycolumn> elements are read first, so a <table>
        // element, when present, overwrites both.
        tableName = XMLTools2.getNodeValue(xmlConfig, TABLENAME);
        
        //	New variant. Has precedence over old
        Node tableNode = XMLTools2.getNode(xmlConfig, TABLE);
        //	Takes the values from the endpoint, if they exist (datasource may override these values)
        if (tableNode != null) {
            // With a <table> element the name attribute is mandatory. A blank name throws even if
            // <tablename> was given.
            tableName = XMLTools2.getAttribute(tableNode, NAME);
            if (tableName == null || tableName.trim().equals("")) {
            	throw new Exception("Tablename missing in DB datasource");
            }
            // This replaces the old <dbgeometrycolumn> value even when the attribute is missing.
            // The fallback below then uses the endpoint default, not the old element.
            tableGeoColumn = XMLTools2.getAttribute(tableNode, GEOMETRYCOLUMN);
        	tableColumnList = XMLTools2.getNodeValue(tableNode, COLUMNLIST);
            tableFilter = XMLTools2.getNodeValue(tableNode, FILTER);

            //	Optional. Value may not exist in endpoint config file
            if ((tableGeoColumn == null || tableGeoColumn.equals("")) && endpoint instanceof DBEndpoint) {
            	// The fallback only applies to a DBEndpoint. With any other endpoint the value
            	// stays null or empty.
            	tableGeoColumn = (((DBEndpoint) endpoint).getDefaultTableGeoColumn());
            }

            // The primary key column has no old-style element, so outside <table> it stays null.
            tablePkColumn = XMLTools2.getAttribute(tableNode, PKCOLUMN);
            //	Optional. Value may not exist in endpoint config file
            if (tablePkColumn == null || tablePkColumn.equals("")) {
                if (endpoint instanceof DBEndpoint) {
                	tablePkColumn = (((DBEndpoint) endpoint).getDefaultTablePkColumn());
                }
            }

            tableSchema = XMLTools2.getAttribute(tableNode, SCHEMA);
            //	Optional. Value may not exist in endpoint config file
            if (tableSchema == null || tableSchema.equals("")) {
                if (endpoint instanceof DBEndpoint) {
                	// The endpoint default may also be null. In that case getQualifiedTableName
                	// returns the bare table name.
                	tableSchema = (((DBEndpoint) endpoint).getTableSchemaDefault());
                }
            }
        }
        // debug and where are read outside <table>, so they apply to both the old and the new
        // variant.
        debug = StringUtil.isTrue(XMLTools2.getNodeValue(xmlConfig, DEBUG));
        where = XMLTools2.getNodeValue(xmlConfig, WHERE);
    }

    /**
     * Get the name of the column that holds a geometry.
     * @return The name of the column that holds a geometry.
     */
    public String getTableGeoColumn() {
        return tableGeoColumn;
    }

    /**
     * Get the name of the table that operations are performed on from the XML configuration file.
     * @return The name of the table that operations are performed on from the XML configuration file.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * If table schema exists return the qualified table name SCHEMA.TABLENAME.
     * If no schema return TABLENAME.
     * @return The qualified table name.
     */
    public String getQualifiedTableName() {
    	
        // For example, schema "gis" and table "roads" give "gis.roads".
        if (getTableSchema() != null) {
        	return getTableSchema() + "." + tableName;
        }
        else {
        	return tableName;
        }
    }
    
    
    /**
     * Get the table column list from the XML configuration file.
     * @return The table column list from the XML configuration file.
     */
    public String getTableColumnList() {
    	return tableColumnList;
    }

    /**
     * Get the table filter from the XML configuration file.
     * @return The table filter from the XML configuration file.
     */
    public String getTableFilter() {
    	return tableFilter;
    }
    
    /**
     * Get the Where condition that limits what data that is read from database.
     * @return The Where condition that limits what data that is read from database.
     */
    public String getWhere() {
        return where;
    }

    /**
     * Get the boolean flag 'debug' from XML configuration file.
     * @return The boolean flag 'debug' from XML configuration file.
     */
    public boolean isDebug() {
        return debug;
    }
    
    /**
     * Get the name of primary key column.
     * @return The name of primary key column.
     */
    public String getTablePkColumn() {
    	return tablePkColumn;
    }

    /**
     * Get the name of the table schema.
     * @return The name of the table schema.
     */
    public String getTableSchema() {
    	return tableSchema;
    }
}
