/*
 * Builds the database datasource from XML. createEndpoint makes a DBEndpoint and fills it through
 * setEndpoint, createContext wraps the datasource node in a DBContext, and createCommands turns
 * command and sql elements into DBCommand objects. Commands go into one array, command elements
 * first and then sql elements, with the shared commandCounter field as the next free slot.
 * Elements that yield no command leave the array shorter than allocated, and it is trimmed at the
 * end. Because that field belongs to the factory, createCommands calls on one instance must not
 * overlap.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBExtractCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBGPXCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBFactory implements XmlFactory {
    
	//
	// XML element and attribute names
	//
	private static final String AUTOGENERATE = "autogenerate";
	private static final String SRID = "srid";
	private static final String SRS = "srs";
	public static final String DEBUG = "debug";
    public static final String USEBINDEXPR = "usebindexpr";
    public static final String USEWKTTRANSFORM = "usewkttransform";
	public static final String PWD = "pwd";
	public static final String USER = "user";
	public static final String TYPE = "type";
	public static final String CONNECT = "connect";
	public static final String ODBCDSN = "odbcdsn";
	public static final String COMMAND = "command";
	public static final String NAME = "name";
	public static final String ISEXPRESSION = "isexpression";
	public static final String KEEPUNRESOLVED = "keepunresolved";
	public static final String TABLE = "table";
	public static final String GEOMETRYCOLUMN = "geometrycolumn";
	public static final String PKCOLUMN = "pkcolumn";
	public static final String SCHEMA = "schema";
	public static final String SQL = "sql";
	/**
	 * Next free index in the array being filled; it is reset to zero at the start of
	 * createCommands and advanced by getCommands and getSQLCommands.
	 */
	protected int commandCounter;

	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		return new DBContext(xmlConfig, endpoint);
	}

	public Command[] createCommands(final Node xmlConfigNode, final Object context) throws Exception {
		final DBContext dbContext = (DBContext) context;
		int commandCount = 0;
		commandCounter = commandCount;
		final NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, COMMAND);
		final NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, SQL);
 
		if (cmdNL != null) {
			commandCount += cmdNL.getLength();
		}
		if (sqlNL != null) {
			commandCount += sqlNL.getLength();
		}
		// Sized for one command per element; the trim below removes slots left empty.
		DBCommand c[] = new DBCommand[commandCount];

		if (cmdNL != null && cmdNL.getLength() > 0) {
			getCommands(cmdNL, c);
		}
		if (sqlNL != null && sqlNL.getLength() > 0) {
			getSQLCommands(sqlNL, (DBEndpoint) dbContext.getEndpoint(), c);
		}

		// Example: two command elements named extract and foo plus one sql element give an array
		// of 3. foo yields nothing, so commandCounter ends at 2 and the array is cut to 2.
		if (commandCounter < c.length) {
			c = Arrays.copyOf(c, commandCounter);
		}
		// Commands get debug if either the context or the endpoint has it
		boolean debug = dbContext.isDebug() || ((DBEndpoint) dbContext.getEndpoint()).isDebug();
		for (int i = 0; c != null && i < c.length; i++) {
			c[i].setDebug(debug);
		}
		return c;
	}

	/**
	 * Only the names extract and extract-gpx, matched after trimming and ignoring case, produce
	 * commands; other names and command elements without a name are skipped. The element text,
	 * trimmed, is the SQL. keepunresolved defaults to true when the attribute is absent, and
	 * isexpression defaults to false; the extract command receives neither flag.
	 */
	protected void getCommands(NodeList cmdNL, Command[] c) throws Exception {
		if (cmdNL != null) {
			for (int i = 0; i < cmdNL.getLength(); i++) {
				Node n = cmdNL.item(i);
				String commandName = XMLTools2.getAttribute(n, NAME);
				String sqlValue = XMLTools2.getNodeValue(n);
				if (sqlValue != null) {
					sqlValue = sqlValue.trim();
				}
				String keepUnresolvedStr = XMLTools2.getAttribute(n, KEEPUNRESOLVED);
				boolean keepUnresolved = keepUnresolvedStr == null || StringUtil.isTrue(keepUnresolvedStr);
				String isExpressionStr = XMLTools2.getAttribute(n, ISEXPRESSION);
				boolean isExpression = (isExpressionStr != null && StringUtil.isTrue(isExpressionStr));

				if (commandName != null) {
					commandName = commandName.trim();
					if (commandName.equalsIgnoreCase("extract")) {
						c[commandCounter++] = new DBExtractCommand(sqlValue);
					} else if (commandName.equalsIgnoreCase("extract-gpx")) {
						DBGPXCommand gpxCommand = new DBGPXCommand("extract-gpx", sqlValue);
						gpxCommand.setIsExpression(isExpression);
						gpxCommand.setKeepUnresolved(keepUnresolved);
						c[commandCounter++] = gpxCommand;					
                    }
				}
			}
		}
	}

	/**
	 * Every sql element produces exactly one DBSqlCommand, even with no command attribute or empty
	 * text. The SQL is passed through StringUtil.replaceWhiteSpaces and trimmed, and the srid
	 * comes from the endpoint.
	 */
	protected void getSQLCommands(NodeList sqlNL, DBEndpoint endpoint, Command[] c) throws Exception {
		if (sqlNL != null) {
			for (int i = 0; i < sqlNL.getLength(); i++) {
				Node n = sqlNL.item(i);	

				String commandName = XMLTools2.getAttribute(n, COMMAND);
				String sql = XMLTools2.getNodeValue(n);
				String keepUnresolvedStr = XMLTools2.getAttribute(n, KEEPUNRESOLVED);
				// Unlike getCommands, an empty keepunresolved attribute also counts as true here.
				boolean keepUnresolved = (keepUnresolvedStr == null || keepUnresolvedStr.equals("") || StringUtil
						.isTrue(keepUnresolvedStr));
				String isExpressionStr = XMLTools2.getAttribute(n, ISEXPRESSION);
				boolean isExpression = (isExpressionStr != null && StringUtil.isTrue(isExpressionStr));
                String useWktTransformStr = XMLTools2.getAttribute(n, USEWKTTRANSFORM);
                String useBindExprStr = XMLTools2.getAttribute(n, USEBINDEXPR);
                boolean useBindExpr = StringUtil.isTrue(useBindExprStr);
                // WKT transform is on unless the attribute is present and not true.
                boolean useWktTransform = true;
                if (useWktTransformStr != null) {
                    useWktTransform = StringUtil.isTrue(useWktTransformStr);
                }
				if (sql != null) {
					sql = StringUtil.replaceWhiteSpaces(sql);
					sql = sql.trim();
				}
				if (commandName != null) {
					commandName = commandName.trim();
				}
				DBSqlCommand sqlCommand = new DBSqlCommand(commandName, sql);
				sqlCommand.setIsExpression(isExpression);
				sqlCommand.setKeepUnresolved(keepUnresolved);
                sqlCommand.setSrid(endpoint.getSrid());
                sqlCommand.setUseWktTransform(useWktTransform);
                // An absent usebindexpr attribute inherits the endpoint setting, while a present
                // one decides alone; for example, usebindexpr="false" turns it off even when the
                // endpoint has it on.
                if (useBindExprStr == null) {
                    sqlCommand.setUseBindExpr(endpoint.isUseBindExpr());
                } else {
                    sqlCommand.setUseBindExpr(useBindExpr);
                }

				c[commandCounter++] = sqlCommand;
			}
		}
	}

	public void remove() throws Exception {
	}

	public Endpoint createEndpoint(Node xmlConfig) throws Exception {
		DBEndpoint endpoint = new DBEndpoint();
		setEndpoint(endpoint, xmlConfig);
		return endpoint;
	}
	
    /**
     * Fills the endpoint from its XML node, with global CBInfo parameters as fallbacks. Bind
     * expressions come from cbinfo.db.usebindexpr unless a non-empty usebindexpr element overrides
     * it, and debug always comes from cbinfo.db.debug. The srid comes from the srs element, then
     * the srid element, then cbinfo.data.srs.
     */
    public void setEndpoint(DBEndpoint endpoint, Node xmlConfig) throws Exception {
    	String dbConnect = XMLTools2.getNodeValue(xmlConfig, CONNECT);
        String odbcDsn = XMLTools2.getNodeValue(xmlConfig, ODBCDSN);
    	String dbType = XMLTools2.getNodeValue(xmlConfig, TYPE);
        String dbUser = XMLTools2.getNodeValue(xmlConfig, USER);
    	String dbPwd = XMLTools2.getNodeValue(xmlConfig, PWD);    	
    	String useBindExprStr = XMLTools2.getNodeValue(xmlConfig, USEBINDEXPR);
		String autoGenerateStr = XMLTools2.getAttribute(xmlConfig, AUTOGENERATE);
    	// The srs element wins over srid. An srs element that is present but empty is not replaced
    	// by srid, so it leads to the global default below.
    	String sridStr = XMLTools2.getNodeValue(xmlConfig, SRS);
    	if (sridStr == null) {
    		// Fall back to the srid element
	    	sridStr = XMLTools2.getNodeValue(xmlConfig, SRID);
    	}

		// Default value from the CBInfo parameters
		boolean useBindExpr = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.db.usebindexpr");

		// If values in xml-file, then override
		if (useBindExprStr != null && ! useBindExprStr.equals("")) {
			useBindExpr = (StringUtil.isTrue(useBindExprStr));
		}
        if (autoGenerateStr != null && ! autoGenerateStr.equals("")) {
            endpoint.setAutoGenerate(StringUtil.isTrue(autoGenerateStr));
        }
		endpoint.setDebug(GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.db.debug"));

    	// The type is set only when the element exists, so a null never replaces an earlier value.
    	if (dbType != null) {
            endpoint.setDbType(dbType);
        }      
        endpoint.setConnect(dbConnect);
        endpoint.setUser(dbUser);
        endpoint.setPassword(dbPwd);
        endpoint.setUseBindExpr(useBindExpr);
        endpoint.setOdbcDsn(odbcDsn);

        // Get default value of schema, geometrycolumn and pkcolumn from table tag
        Node tableNode = XMLTools2.getNode(xmlConfig, TABLE);
        String defaultTableGeoColumn = null;
        String defaultTablePkColumn = null;
        String defaultTableSchema = null;
        // These table attributes become the defaults that DBContext uses when a datasource's own
        // table element leaves them blank; blank values here are ignored.
        if (tableNode != null) {
        	defaultTableGeoColumn = XMLTools2.getAttribute(tableNode, GEOMETRYCOLUMN);   
        	defaultTablePkColumn = XMLTools2.getAttribute(tableNode, PKCOLUMN);
        	defaultTableSchema = XMLTools2.getAttribute(tableNode, SCHEMA);
        }
        if (defaultTableGeoColumn != null && ! defaultTableGeoColumn.equals("")) {
        	endpoint.setDefaultTableGeoColumn(defaultTableGeoColumn);
        }
       	if (defaultTablePkColumn != null && ! defaultTablePkColumn.equals("")) {
    		endpoint.setDefaultTablePkColumn(defaultTablePkColumn);
    	}
       	if (defaultTableSchema != null && ! defaultTableSchema.equals("")) {
    		endpoint.setDefaultTableSchema(defaultTableSchema);
    	}
        if (sridStr != null && ! sridStr.equals("")) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, whether from
            // the XML or from cbinfo.data.srs, so a bad srid fails endpoint creation.
            endpoint.setSrid(Integer.parseInt(sridStr));
        } else {
        	endpoint.setSrid(Integer.parseInt(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs")));   
        }        
        // As the last step, the whole node is also handed to the inherited set method.
        endpoint.set(xmlConfig);
    }

}
