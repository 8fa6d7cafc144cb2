/*
 * Builds a database endpoint, its context and its commands from XML configuration nodes.
 * createEndpoint reads connection, credential, bind-expression, spatial reference and default
 * table settings into a DBEndpoint, and falls back to global parameters where the config leaves
 * them out. createCommands counts the command, sql and sqltransaction children and sizes one array
 * for all of them. Three helpers then fill that array in that order through the shared
 * commandCounter index. Finally it trims unfilled slots and applies one debug flag to every
 * command. SQL and transaction commands take their flags from attributes, with the endpoint's srid
 * and bind setting as defaults.
 */
package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBExtractCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBGPXCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlTransactionCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBFactory implements XmlFactory
{
	/**
	 * Names of the autogenerate attribute and the srid/srs child elements, used only inside
	 * setEndpoint.
	 */
	private static final String AUTOGENERATE = "autogenerate";
	private static final String SRID = "srid";
	private static final String SRS = "srs";
	
	/**
	 * Element and attribute names shared by the config readers below; each trailing comment
	 * repeats the literal.
	 */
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
	public static final String SQLTRANSACTION = "sqltransaction";
	
	/**
	 * Next free slot in the array built by createCommands. It is reset there and advanced by each
	 * helper, so the three helpers must run one after another on the same array.
	 */
	protected int commandCounter;

	@Override
	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		return new DBContext(xmlConfig, endpoint);
	}

	@Override
	public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception
	{
		DBContext dbContext = (DBContext) context;
		int commandCount=0;
		// The counter starts at 0 on every call, so a factory reused for another config overwrites
		// from the first slot of the new array.
		commandCounter = commandCount;
		
		// A null list means the element is absent; each count below skips it.
		NodeList cmdNL = XMLTools2.getNodeList(xmlConfigNode, COMMAND); // "command"
		NodeList sqlNL = XMLTools2.getNodeList(xmlConfigNode, SQL); // "sql"
		NodeList sqlTransactionNL = XMLTools2.getNodeList(xmlConfigNode, SQLTRANSACTION); // "sqltransaction"
		
		if (cmdNL != null)
			commandCount += cmdNL.getLength();
		if (sqlNL != null)
			commandCount += sqlNL.getLength();
		if (sqlTransactionNL != null)
			commandCount += sqlTransactionNL.getLength();

		// Sized for every candidate element, e.g. 2 command + 3 sql + 1 sqltransaction gives 6
		// slots.
		DBCommand[] c = new DBCommand[commandCount];

		// Order matters: plain commands come first, then single SQL, then transactions, each
		// continuing at commandCounter.
		if (cmdNL != null && cmdNL.getLength() > 0)
			getCommands(cmdNL, c);
		if (sqlNL != null && sqlNL.getLength() > 0)
			getSQLCommands(sqlNL, (DBEndpoint) dbContext.getEndpoint(), c);
		if (sqlTransactionNL != null && sqlTransactionNL.getLength() > 0)
			getSQLTransactionCommands(sqlTransactionNL, (DBEndpoint) dbContext.getEndpoint(), c);

		// getCommands skips unknown names, so fewer slots may be filled. Filled slots are
		// contiguous from 0, so copyOf drops only the trailing nulls; e.g. 6 slots with 5 filled
		// gives length 5.
		if (commandCounter < c.length)
			c = Arrays.copyOf(c, commandCounter);
		// Debug is on if either the context or the endpoint asks for it, and is then set on each
		// returned command.
		boolean debug = dbContext.isDebug() || ((DBEndpoint) dbContext.getEndpoint()).isDebug();
		for (int i = 0; c != null && i < c.length; i++)
			c[i].setDebug(debug);

		return c;
	}

	/**
	 * Only "extract" and "extract-gpx" (trimmed, case-insensitive) produce commands; other or
	 * missing names fill no slot and leave commandCounter unchanged.
	 */
	protected void getCommands(NodeList cmdNL, Command c[]) throws Exception
	{
		if (cmdNL != null)
		{
			for (int i = 0; i < cmdNL.getLength(); i++)
			{
				Node n = cmdNL.item(i);
				String commandName = XMLTools2.getAttribute(n, NAME); // "name"
				String sqlValue = XMLTools2.getNodeValue(n);
				if (sqlValue != null)
					sqlValue = sqlValue.trim();
				
				String keepUnresolvedStr = XMLTools2.getAttribute(n, KEEPUNRESOLVED); // "keepunresolved"
				// A missing keepunresolved attribute means true; isexpression below defaults to
				// false.
				boolean keepUnresolved = keepUnresolvedStr == null || StringUtil.isTrue(keepUnresolvedStr);
				String isExpressionStr = XMLTools2.getAttribute(n, ISEXPRESSION); // "isexpression"
				boolean isExpression = isExpressionStr != null && StringUtil.isTrue(isExpressionStr);

				if (commandName != null)
				{
					commandName = commandName.trim();
					if (commandName.equalsIgnoreCase("extract"))
					{
						// Extract commands get only the trimmed body text, not the keepunresolved
						// or isexpression flags.
						c[commandCounter++] = new DBExtractCommand(sqlValue);
					}
					else if (commandName.equalsIgnoreCase("extract-gpx"))
					{
						DBGPXCommand gpxCommand =  new DBGPXCommand("extract-gpx", sqlValue);
						gpxCommand.setIsExpression(isExpression);
						gpxCommand.setKeepUnresolved(keepUnresolved);
						c[commandCounter++] = gpxCommand;
					}
				}
			}
		}
	}

	/**
	 * Creates one DBSqlCommand per sql element, with the command attribute as its name and the
	 * trimmed text as its statement; the name may be null.
	 */
	protected void getSQLCommands(NodeList sqlNL, DBEndpoint endpoint, Command[] c) throws Exception
	{
		if (sqlNL != null)
		{
			for (int i = 0; i < sqlNL.getLength(); i++)
			{
				Node n = sqlNL.item(i);
				String commandName = XMLTools2.getAttribute(n, COMMAND);
				String sql = XMLTools2.getNodeValue(n);

				if (sql != null)
					sql = sql.trim();
				if (commandName != null)
					commandName = commandName.trim();
				
				DBSqlCommand sqlCommand = new DBSqlCommand(commandName, sql);
				// Flags are applied before the command is stored, so every stored SQL command
				// already has its srid and bind setting.
				setCommandParameters(sqlCommand, endpoint, n);
				c[commandCounter++] = sqlCommand;
			}
		}
	}
	
	/**
	 * Creates one transaction command per sqltransaction element, holding the trimmed text of each
	 * nested sql child in document order.
	 */
	protected void getSQLTransactionCommands(NodeList sqlTransNL, DBEndpoint endpoint, Command[] c) throws Exception
	{
		if (sqlTransNL != null)
		{
			for (int i = 0; i < sqlTransNL.getLength(); i++)
			{
				Node n = sqlTransNL.item(i);
				String commandName = XMLTools2.getAttribute(n, COMMAND);
				NodeList sqlNL = XMLTools2.getNodeList(n, SQL);
				
				// A nested sql element whose value is null leaves its array entry null.
				String sql[] = new String[sqlNL.getLength()];
				for (int h = 0; h < sqlNL.getLength(); h++)
				{
					String s = XMLTools2.getNodeValue(sqlNL.item(h));
					if (s != null) {
						s = s.trim();
						sql[h] = s;
					}
				}
				if (commandName != null)
					commandName = commandName.trim();
				
				// Shares setCommandParameters with single SQL commands, so both read the same
				// attributes with the same defaults.
				DBSqlTransactionCommand sqlTransactionCommand = new DBSqlTransactionCommand(commandName, sql);
				setCommandParameters(sqlTransactionCommand, endpoint, n);
				c[commandCounter++] = sqlTransactionCommand;
			}
		}
	}
	
	/**
	 * Copies per-command attributes onto a SQL command, falling back to endpoint settings or fixed
	 * defaults when an attribute is absent.
	 */
	private void setCommandParameters(DBSqlCommand sqlCommand, DBEndpoint endpoint, Node n) throws Exception
	{
		// Set parameters
		String keepUnresolvedStr = XMLTools2.getAttribute(n, KEEPUNRESOLVED); // "keepunresolved"
		// Unlike getCommands, an empty attribute here also counts as true, so keepunresolved
		// defaults to true when it is absent or blank.
		boolean keepUnresolved = keepUnresolvedStr == null || keepUnresolvedStr.equals("") || StringUtil.isTrue(keepUnresolvedStr);
		
		String isExpressionStr = XMLTools2.getAttribute(n, ISEXPRESSION); // "isexpression"
		boolean isExpression = isExpressionStr != null && StringUtil.isTrue(isExpressionStr);
		
		String useWktTransformStr = XMLTools2.getAttribute(n, USEWKTTRANSFORM); // "usewkttransform"
		String useBindExprStr = XMLTools2.getAttribute(n, USEBINDEXPR); // "usebindexpr"
		// Evaluated eagerly but used only when the attribute is present; see the branch below.
		boolean useBindExpr = StringUtil.isTrue(useBindExprStr);
		
		// WKT transform is on unless the attribute is present and not true.
		boolean useWktTransform = true;
		if (useWktTransformStr != null)
			useWktTransform = StringUtil.isTrue(useWktTransformStr);
		
		sqlCommand.setIsExpression(isExpression);
		sqlCommand.setKeepUnresolved(keepUnresolved);
		// The srid always comes from the endpoint; there is no per-command override.
		sqlCommand.setSrid(endpoint.getSrid());
		sqlCommand.setUseWktTransform(useWktTransform);
		
		// Absent attribute: inherit the endpoint's setting, itself from config or the global
		// default in setEndpoint.
		if (useBindExprStr == null)
			sqlCommand.setUseBindExpr(endpoint.isUseBindExpr());
		else
			sqlCommand.setUseBindExpr(useBindExpr);
	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void remove() throws Exception
	{

	}

	/**
	 * Builds a fresh endpoint and fills it from the config node via setEndpoint.
	 */
	@Override
	public Endpoint createEndpoint(Node xmlConfig) throws Exception
	{
		DBEndpoint endpoint = new DBEndpoint();
		setEndpoint(endpoint, xmlConfig);
		return endpoint;
	}

	/**
	 * Fills an endpoint from child elements of the config node. Values such as connect, user and
	 * pwd are set even when null, while type, autogenerate, table defaults and srid are set only
	 * when present.
	 */
	public void setEndpoint(DBEndpoint endpoint, Node xmlConfig) throws Exception
	{
		String dbConnect = XMLTools2.getNodeValue(xmlConfig, CONNECT); // "connect"
		String odbcDsn = XMLTools2.getNodeValue(xmlConfig, ODBCDSN); // "odbcdsn"
		String dbType = XMLTools2.getNodeValue(xmlConfig, TYPE); // "type"
		String dbUser = XMLTools2.getNodeValue(xmlConfig, USER); // "user"
		String dbPwd = XMLTools2.getNodeValue(xmlConfig, PWD); // "pwd"
		String useBindExprStr = XMLTools2.getNodeValue(xmlConfig, USEBINDEXPR); // "usebindexpr"
		String autoGenerateStr = XMLTools2.getAttribute(xmlConfig, AUTOGENERATE);
		// The srs element wins; srid is read only when srs is absent.
		String sridStr = XMLTools2.getNodeValue(xmlConfig, SRS); // "srs"
		if (sridStr == null)
			sridStr = XMLTools2.getNodeValue(xmlConfig, SRID); // "srid"
		
		// Global default for bind expressions, replaced by the usebindexpr child when it is
		// non-empty.
		boolean useBindExpr = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.db.usebindexpr");
		if (useBindExprStr != null && !useBindExprStr.equals(""))
			useBindExpr = StringUtil.isTrue(useBindExprStr);
		// autogenerate is an attribute of the config node, not a child element, and is left at the
		// endpoint's default when absent.
		if (autoGenerateStr != null && !autoGenerateStr.equals(""))
			endpoint.setAutoGenerate(StringUtil.isTrue(autoGenerateStr));
		endpoint.setDebug(GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.db.debug"));

		// A missing type keeps whatever db type the endpoint already has.
		if (dbType != null)
			endpoint.setDbType(dbType);
		endpoint.setConnect(dbConnect);
		endpoint.setUser(dbUser);
		endpoint.setPassword(dbPwd);
		endpoint.setUseBindExpr(useBindExpr);
		endpoint.setOdbcDsn(odbcDsn);

		// Optional table element whose attributes supply default geometry column, primary key
		// column and schema.
		Node tableNode = XMLTools2.getNode(xmlConfig, TABLE); // "table"
		
		String defaultTableGeoColumn = null;
		String defaultTablePkColumn = null;
		String defaultTableSchema = null;

		if (tableNode != null)
		{
			defaultTableGeoColumn = XMLTools2.getAttribute(tableNode, GEOMETRYCOLUMN); // "geometrycolumn"
			defaultTablePkColumn = XMLTools2.getAttribute(tableNode, PKCOLUMN); // "pkcolumn"
			defaultTableSchema = XMLTools2.getAttribute(tableNode, SCHEMA); // "schema"
		}
		
		// Empty attributes are treated like missing ones, so they never overwrite endpoint
		// defaults.
		if (defaultTableGeoColumn != null && !defaultTableGeoColumn.equals(""))
			endpoint.setDefaultTableGeoColumn(defaultTableGeoColumn);
		if (defaultTablePkColumn != null && !defaultTablePkColumn.equals(""))
			endpoint.setDefaultTablePkColumn(defaultTablePkColumn);
		if (defaultTableSchema != null && !defaultTableSchema.equals(""))
			endpoint.setDefaultTableSchema(defaultTableSchema);
		
		// Either source must be an integer string; parseInt throws NumberFormatException
		// otherwise, and createEndpoint passes that on.
		if (sridStr != null && !sridStr.equals(""))
			endpoint.setSrid(Integer.parseInt(sridStr));
		else
			endpoint.setSrid(Integer.parseInt(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs")));

		// The full config node goes to the endpoint last, after the explicit fields above are set.
		endpoint.set(xmlConfig);
	}
}
