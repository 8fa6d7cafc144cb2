/*
 * Builds the mapserver connection, data, filter and processing-option elements for one MSSQL table
 * as a newline-joined XML fragment. parseConnectString splits the endpoint's JDBC-style connect
 * string into server, port, database and an integrated-security flag. execute checks the
 * credentials against that flag. It then picks plugin or OGR syntax from the
 * cbinfo.mapserver.mssql.connectiontype setting, which integrated security forces to OGR. Any
 * failure is logged and rethrown wrapped with the endpoint name.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.MSSQLContext;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.tormeria.lib.util.StringUtils;

/**
 * Provides the mapfile connection, data and filter elements for an MSSQL table,
 * using either CONNECTIONTYPE plugin or CONNECTIONTYPE OGR, by parsing the
 * connect string of the endpoint.
 */
public class MSSQLMapserverConStrCommand extends DBCommand
{
	private final static JdafLogger logger = new JdafLogger (MSSQLMapserverConStrCommand.class);


	// ==========================================================================
	public MSSQLMapserverConStrCommand() throws Exception
	{
		super ("mapfile-datasource");		
	}

	// ==========================================================================
	public String getDescription ()
	{
		return "";
	}
	// ==========================================================================
	public void remove ()
	{
		
	}
	/**
	 * Parses the mssql connectstring (containing port number), e.g.:
	 *      "dbserver.example:1433;databaseName=em_153;loginTimeout=5;"
	 * plus optional parameter "IntegratedSecurity=true".
	 */
	public static final String S__databaseName_ = ";databaseName=";
	/**
	 * Both keys start with ';' and are searched in the option part, which begins at the first ';',
	 * so they match only at an option boundary, the first option included.
	 */
	public static final String S__integratedSecurity_ = ";integratedSecurity=";

	/**
	 * Parsed connect-string parts; port stays null when there is no colon, and integrated_security
	 * stays false unless the option is given.
	 */
	protected static class ConnectElements
	{
		String server;
		String port;
		String database;
		boolean integrated_security;
	}
	
	protected static ConnectElements parseConnectString(String connect)
	throws IllegalArgumentException
	{
		ConnectElements ce = new ConnectElements();
		ce.port = null;
		// The last colon separates the port: in dbserver.example\sql2005:1435;databaseName=em_153
		// the server is everything before it, and the port is the digits right after it, 1435,
		// stopping at the ';'.
		int pos, portSep = connect.lastIndexOf(':');
		if (portSep>=0)
		{
			int span = StringUtils.digitSpan(connect, portSep+1);
			// A colon followed by no digit, as in host:; or host:A, is rejected.
			if (span < 1)
			{
				throw new IllegalArgumentException("'"+connect+"' does not have a valid port number");
			}
			ce.port = connect.substring(portSep+1, portSep+1+span);
			ce.server = connect.substring(0, portSep);
		}
		else
		{
			pos = connect.indexOf(';');
			if (pos>=0)
				ce.server = connect.substring(0, pos);
			else
				ce.server = connect;
		}
		
		// A database name is required, so a string with no ';' at all cannot succeed.
		int optSep = connect.indexOf(';');
		if (optSep<0)
		{
			throw new IllegalArgumentException ("Connection string '"+connect+"' is missing a database name");
		}
		String optionstr = connect.substring(optSep);
		pos = StringUtils.indexOfWordIgnoreCase(optionstr, S__databaseName_);
		if (pos >= 0)
		{
			// The value runs from after the key to the next ';' or the end, e.g.
			// ;loginTimeout=5;databaseName=em_153 yields em_153.
			ce.database = optionstr.substring(pos+S__databaseName_.length());
			pos = ce.database.indexOf(';');
			if (pos>=0)
				ce.database = ce.database.substring(0, pos);
			
			// Integrated security is only looked at once a database was found; key and value match
			// regardless of case, and any value other than true or false throws.
			pos = StringUtils.indexOfWordIgnoreCase(optionstr, S__integratedSecurity_);
			if (pos >= 0)
			{
				String value = optionstr.substring(pos+S__integratedSecurity_.length());
				pos = value.indexOf(';');
				if (pos>=0)
					value = value.substring(0, pos);
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				{
					throw new IllegalArgumentException("MSSQL connection string parameter 'IntegratedSecurity' must be either 'true' or 'false' (was: '"+value+"')");
				}
				ce.integrated_security = value.equalsIgnoreCase("true");
			}
			return ce;
		}

		throw new IllegalArgumentException ("Connection string '"+connect+"' is missing a database name");
	}
	
	public Object execute(PConnection connection, DBContext context, PCollection input) throws Exception
	{
		DBEndpoint endpoint = null;
		try
		{ 
			MSSQLContext mssqlContext = (MSSQLContext) context;
			String uidstr  = ""; 
			String pwdstr  = ""; 
			
			endpoint = (DBEndpoint)mssqlContext.getEndpoint();
			String connect = endpoint.getConnect();
			String uid = endpoint.getUser();
			String pwd = endpoint.getPassword();
			ConnectElements ce = parseConnectString(connect);
			
			// Integrated security and explicit credentials exclude each other; a uid or a password
			// on such an endpoint aborts.
			if (ce.integrated_security)
			{
				if (!StringUtils.isNullOrEmpty(uid))
				{
					throw new IllegalArgumentException("MSSQL endpoint '"+endpoint.getName()+"' with Integrated Security must not have a uid.");
				}
				if (!StringUtils.isNullOrEmpty(pwd))
				{
					throw new IllegalArgumentException("MSSQL endpoint '"+endpoint.getName()+"' with Integrated Security must not have a password.");
				}
			}
			String server = "server="+ce.server;
			// The port goes after a comma, e.g. server=host,1433; without a port there is only
			// server=host.
			String portno = (ce.port!=null) ? ","+ce.port : "";
			
			if (!StringUtils.isNullOrEmpty(uid))
			{
				// Each credential piece carries its own trailing ';' and is left empty when the
				// value is null or empty.
				uidstr = "uid="+uid+";";
			}
			if (!StringUtils.isNullOrEmpty(pwd))
			{
				pwdstr = "pwd="+pwd+";";
			}
			
			
			String geoColumn = null;
			
			// A configured table geometry column wins; only a blank one falls back to the
			// context's geometry column.
			if(mssqlContext.getTableGeoColumn() == null || mssqlContext.getTableGeoColumn().trim().equals(""))
				geoColumn = mssqlContext.getGeometryColumn().trim();
			else
				geoColumn = mssqlContext.getTableGeoColumn().trim();

			
			int srid = endpoint.getSrid();
			String sridStr = "";
			
			// An srid of -1 adds no srid clause.
			if(srid != -1)
			{
				sridStr = "using srid="+srid;			
			}
			
			// Tell mapserver which column to use as unique key, if one is configured.
			String pkColumn = mssqlContext.getTablePkColumn ();
			if (pkColumn != null && !pkColumn.equals (""))
			{
				pkColumn = "using unique "+ pkColumn +" ";
			}
			else
			{
				pkColumn = "";	
			}
			
			String options = ""; 
			// Example: pk id and srid 2056 give " using unique id using srid=2056"; with neither,
			// options stays empty.
			if(!(pkColumn+sridStr).equals(""))
			{
				options = " "+pkColumn+sridStr;	
			}
			
		  	CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
			String conType = param.getLocalStringValue("cbinfo.mapserver.mssql.connectiontype");
			String conTypeTag = "";
			String pluginTag  = "";
			String dataTag 	  = "";
			String filterTag  = "";
			String table = null;
			
			if(context.getTableSchema() != null)
			{
				table = context.getTableSchema() + "." + context.getTableName();
			}
			else
			{
				table = context.getTableName();
			}
			
			String data = null;
			String indexHint = "";
			
			// With spatial index idx the table reference gets " WITH(INDEX(idx))" appended.
			if(mssqlContext.getSpatialindex() != null && ! mssqlContext.getSpatialindex().equals(""))
				indexHint = " WITH(INDEX("+mssqlContext.getSpatialindex()+"))";
			
			
			// Integrated security overrides the configured type, since only the OGR branch writes
			// a trusted_connection setting from the flag.
			if(ce.integrated_security) conType = "ogr";
			
			String conTag = null;
			
			if(conType != null && conType.equalsIgnoreCase("plugin"))
			{
				// Example plugin data: geom from dbo.roads WITH(INDEX(idx)), followed by a space
				// and the options.
				data = geoColumn + " from "+table.trim()+indexHint;
	
				String plugin = param.getLocalStringValue("cbinfo.mapserver.mssql.plugin");
				conTypeTag = XmlUtils.wrapElement("connectiontype", "plugin");
				pluginTag  = XmlUtils.wrapElement("plugin", plugin) + "\n";
				
				// With uid u and password p this gives
				// server=host,1433;uid=u;pwd=p;;database=gis;Integrated Security=false.
				String connectstring = server+portno+";"+uidstr+pwdstr+";database="+ ce.database+";Integrated Security=false";
				conTag = XmlUtils.wrapElement("connection", connectstring);
				
				dataTag = XmlUtils.wrapElement("data", data+" "+options);
				if(mssqlContext.getTableFilter() != null && ! mssqlContext.getTableFilter().trim().equals(""))
				{
					String filter = mssqlContext.getTableFilter().trim();
						
					// Replace the MSSQL bracket characters [ and ] with the mapserver wildcard character %.
					filter = StringUtils.replace(filter, "[", "%");
					filter = StringUtils.replace(filter, "]", "%");
					
					// Only the plugin branch produces a filter element; the OGR branch puts the
					// filter into its SQL instead.
					filterTag = filterTag + XmlUtils.wrapElement("filter", filter);
				}
			}
			else if(conType != null && conType.equalsIgnoreCase("ogr"))
			{
				
				String trusted_connection = ce.integrated_security ? "yes" : "no";
				data = geoColumn + ",* from "+table.trim()+indexHint;
	
				conTypeTag = "<connectiontype>OGR</connectiontype>";
				conTag     = XmlUtils.wrapElement("connection", "MSSQL:"+server+portno+";"+uidstr+pwdstr+"database="+ce.database+";trusted_connection="+trusted_connection);
				
				
				if(mssqlContext.getTableFilter() != null && ! mssqlContext.getTableFilter().trim().equals(""))
				{
					if(data.toLowerCase().indexOf(" where ") >= 0)
						data = data +"and (" + mssqlContext.getTableFilter().trim()+")";
					else
						data = data +" where " + mssqlContext.getTableFilter().trim();
				}
				// Example: filter type = 1 gives select geom,* from dbo.roads where type = 1.
				dataTag = XmlUtils.wrapElement("data", "select "+data);
			}
			else
			{
				// Any other value, an unset one included, stops with a configuration error.
				throw new CbinfoConfigurationException("Unsupported value for 'cbinfo.mapserver.mssql.connectiontype': " +
				                                       "must be either 'plugin' or 'ogr'.  Was: '"+conType+"'");
			}
			// Endpoint-level processing options come before the context-level ones.
			String opt = endpoint.getMapserverProcessingOptionXMLString()		
							+ context.getMapserverProcessingOptionXMLString();
			
			// Elements are joined in a fixed order with newlines; empty ones leave blank lines,
			// and pluginTag already ends in a newline.
			String result = conTypeTag + "\n" + pluginTag + "\n" + conTag + "\n" 
			+ dataTag + "\n" + filterTag + "\n" + opt + "\n";
			
			return result;
		}
		catch(Exception e)
		{
			logger.error (e);
			// The endpoint name is null here when the failure came before it was read, such as
			// with a context of another type.
			throw new Exception ("Error getting mapserver connection parameters for MSSQL endpoint '"+(endpoint != null ? endpoint.getName() : null)+"'. ", e);
		}
	}
}
