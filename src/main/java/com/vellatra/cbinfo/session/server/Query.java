package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.xml.DocumentCache;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Abstraction of a query-element in the queries.xml file. The Query class 
 * simply use normal XML functions to read the file and provide some convienent
 * methods for getting the query elements as record properties.
 * <br>
 * The only reason for implementing Query as a class is performance. One can 
 * use methods like this to retrieve a record from the queries.xml file 
 * one field at a time. See:
 * </p> 
 * <verbatim>
 * ...read the row ...
 * Query q = new Query(docCache, param, "QueryRecord342");
 * String sql = q.getSelect();
 * for (int i=0; more columns in sql statement) {
 *     String datatype = q.getColumnType("FIELD1");
 *     String style = q.getColumnValue("FIELD1.style");
 * }
 * </verbatim>
 * ...
 * </p>
 * Maybe that's not so straightforward, but the first call to any of the 
 * methods will cause the program to load the whole record from the queries.xml
 * file. Any subequent call will then retrieve from this xml located version.
 * <br>
 * Each call goes to the DocumentCache and retrieve the document and then go 
 * through the whole document to find the query record again. Instances of this
 * class spares the program to go through the whole tree *again*, since it 
 * sticks to the first node read.
 */
public class Query {
    
    private String queryName = null;
    private DocumentCache docCache = null;
    private CBInfoParam param = null;
    private Node queryNode = null;
    
    /**
     * Constructor
     * @param docCache The document cache that actually handles the loading
     * of the XML file from disk and caches it.
     * @param param Reference to current parameter context.
     * @param queryName Identifier (name) of the query to load (this basically
     * is the same as the select statement). This corresponds to ID in 
     * the RecordConfig.xml files.
     */
    public Query(DocumentCache docCache, CBInfoParam param, String queryName) {
        
        this.docCache = docCache;
        this.param = param;
        this.queryName = queryName;
        
    }
    
    /**
     * Loads the record if not already loaded.
     * @throws Exception In case something goes wrong.
     */
    private void loadQuery() throws Exception {
        
        // The query node is loaded once and kept for the life of the instance. Later changes to
        // the cached document are not seen.
        if (queryNode == null) {
            
            Document doc = docCache.getDocument(FileNames.getAbsQueriesFilename(param));
            if (doc == null) {
                throw new Exception("Queries XML file '"+FileNames.getAbsQueriesFilename(param)+"' not found.");
            }
            
            // queryName is placed inside double quotes in the XPath, so it must not contain a
            // double quote.
            queryNode = XMLTools2.getNode(doc, "//query[@name=\""+queryName+"\"]");
            if (queryNode == null) {
                throw new Exception("'query' element named '"+queryName+"' not found in "+
                        FileNames.getAbsQueriesFilename(param)+"'.");
            }
            
        }
        
    }
    
    /**
     * @param columnName Name of the columns of interest.
     * @return The <column> node in the <query-XML-record> that specifies alias, datatype
     * and expression for a column reference in the actual query.
     */
    private Node getColumnNode(String columnName) throws Exception {
        
        loadQuery();
        
        return XMLTools2.getNode(queryNode, ".//column[@name=\""+columnName+"\"]");
        
    }
    
    public boolean isDatabaseDefined() throws Exception {
        
        // True when any database element is found.
        loadQuery();
        return (XMLTools2.getNode(queryNode, ".//database") != null);
    
    }    
    
    public String getDatabaseName() throws Exception {
        
        loadQuery();
        // Reads the name attribute of the first database element found.
        return XMLTools2.getAttribute(XMLTools2.getNode(queryNode, ".//database"), "name");
        
    }
    
    public String getDatabaseType() throws Exception {
        
        loadQuery();
        return XMLTools2.getNodeValue(queryNode, ".//type");
        
    }

    public String getDatabaseConnection() throws Exception {
        
        loadQuery();
        return XMLTools2.getNodeValue(queryNode, ".//connection");
        
    }
    public String getDatabaseUser() throws Exception {
        
        loadQuery();
        return XMLTools2.getNodeValue(queryNode, ".//user");
        
    }
    public String getDatabasePwd() throws Exception {
        
        loadQuery();
        return XMLTools2.getNodeValue(queryNode, ".//pwd");
        
    }

    public String getSelect() throws Exception {
        
        loadQuery();
        return XMLTools2.getNodeValue(queryNode, ".//select");
        
    }
 
    /**
     * Method checks if there is a column with the the given name.
     * @param columnName Name of the column of interest.
     * @return True if there is a <column> element with the name attribute set to 
     * the given columnName value.
     * @throws Exception
     */
    public boolean isColumnDefined(String columnName) throws Exception {
        
        // getColumnNode loads the query, so this may throw if the file or query is missing.
        return (getColumnNode(columnName) != null);
        
    }
    
    /**
     * Method returns the data type of a column.
     * @param columnName Either the column alias as it appears in select 
     * statement or the column name specified in {@link #isColumnDefined}.
     * @return Either std, text or numeric. std indicates whatever the datatype 
     * the target database and JDBC driver does. If it's not found the method 
     * throws and exception (Exception is thrown.).
     */
    public String getColumnType(String columnName) throws Exception {
        
        loadQuery();
        Node colNode = getColumnNode(columnName);
        if (colNode == null) {
            // throwColumnNotFound always throws, so colNode is non-null below.
            throwColumnNotFound(columnName);
        }
        // The type attribute is returned as written, or null if it is absent.
        return XMLTools2.getAttribute(colNode, "type");
        
    }
    
    /**
     * Method returns to indicate whether a select columns is an expression,
     * or a real select.
     * @param columnName The column name, which is either the alias referred 
     * as column.
     * @return Simply return the expression="true"/"false" attribute of a 
     * <column> XML element.
     */
    public boolean isExpression(String columnName) throws Exception {
        
        loadQuery();
        Node colNode = getColumnNode(columnName);
        if (colNode == null) {
            throwColumnNotFound(columnName);
        }
        String expr = XMLTools2.getAttribute(colNode, "expression");
        // A missing attribute counts as false, and StringUtil.isTrue decides any other value.
        if (expr == null) return false;
        if (StringUtil.isTrue(expr)) return true;
        return false;
        
    }
    
    /**
     * Gets the selecting side of a specific column in a query.<br>
     * The query is a select statement like
     * <code>SELECT A AS YYY, B AS XXX FROM</code> and
     * <code>getColumnValue('XXX')</code> would return 'B'.
     * @param columnName
     * @return The show side of 'columnName'. If no column is found
     * Exception is thrown.
     */
    public String getColumnValue(String columnName) throws Exception {
        
        loadQuery();
        Node colNode = getColumnNode(columnName);
        if (colNode == null) {
            throwColumnNotFound(columnName);
        }
        String s = XMLTools2.getNodeValue(colNode);
        // An empty column returns "" rather than null.
        if (s == null) s="";
        return s;
        
    }
    
    /**
     * Convieniently method to throw exception with a nice message that 
     * says that the given columnName was not found.
     * @param columnName Column name to indicate in exception message.
     * @throws Exception
     */
    private void throwColumnNotFound(String columnName) throws Exception {
        // The message names both the column and the query.
        throw new Exception("No no column with name '"+columnName+"' found i query '"+queryName+"'");
    }

}
