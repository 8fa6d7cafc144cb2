/*
 * Builds the MapServer layer connection block for a SQL Server table. execute reads the endpoint's
 * connect string, user and password, splits the connect string with parseConnectString, and
 * assembles tags for connection type, plugin, connection, data and filter. The local parameter
 * cbinfo.mapserver.mssql.connectiontype picks the shape. "plugin" yields a plugin connection with
 * the options in the data tag and the filter in its own tag. Any other value yields an OGR
 * connection whose data is a select statement with the filter in its where clause. Endpoint and
 * context processing options are appended last.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.mssql.MSSQLContext;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class MSSQLMapserverConStrCommand extends DBCommand
{
  @Override
public String getDescription()
  {
    return "";
  }

  @Override
public void remove()
  {
  }

  public MSSQLMapserverConStrCommand() throws Exception
  {
    super("mapfile-datasource");
  }

  /*
   * Builds the mapserver layer connection parameters (connection type, plugin,
   * connection, data and filter tags) for the endpoint and context.
   */
  @Override
public Object execute(PConnection connection, DBContext context,PCollection input)
      throws Exception
  {
  	// Declared outside the try so the catch block can name the endpoint; it stays null if the cast
  	// or the endpoint lookup fails first.
  	DBEndpoint endpoint = null;

  	try
  	{
  		MSSQLContext mssqlContext=(MSSQLContext)context;
  		endpoint=(DBEndpoint)mssqlContext.getEndpoint();
  		String connect = endpoint.getConnect();
  		String uid = endpoint.getUser();
  		String pwd = endpoint.getPassword();


  		// Only server, port and database come from the connect string; user and password come from
  		// the endpoint fields.
  		ConnectElements ce = parseConnectString(connect);

  		String server="server="+ce.server;
  		uid = "uid=" + uid;
  		pwd = "pwd=" + pwd;

  		String geoColumn=null;
  		// A non-blank table geo column overrides the context's geometry column.
  		if (mssqlContext.getTableGeoColumn()!=null && !mssqlContext.getTableGeoColumn().trim().equals(""))
  		{
  			geoColumn = mssqlContext.getTableGeoColumn().trim();
  		}
  		else
  		{
  			geoColumn = mssqlContext.getGeometryColumn().trim();
  		}

  		String conTag=null;
  		int srid=endpoint.getSrid();
  		String sridStr="";
  		// An SRID of -1 leaves sridStr empty, so no using srid clause is added.
  		if (srid != -1)
  		{
  			sridStr = "using srid=" + srid;
  		}			

  		String pkColumn=mssqlContext.getTablePkColumn();
  		if (pkColumn==null || pkColumn.equals(""))
  		{
  			pkColumn = "";
  		}
  		else
  		{
  			pkColumn ="using unique "+pkColumn+" ";
  		}
  		String options = "";

  		
  		// Example: pk column id and srid 4326 give options " using unique id using srid=4326";
  		// with neither, options stays empty.
  		if (!(pkColumn+sridStr).equals("")){
  			options = " " + pkColumn+ sridStr;
  		}

  		CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
  		String conType=param.getLocalStringValue("cbinfo.mapserver.mssql.connectiontype");  	

  		String conTypeTag="";
  		String pluginTag="";
  		String dataTag="";
  		String filterTag="";
  		// Schema-qualified as schema.table when a schema is set, otherwise the bare table name.
  		String table=context.getTableSchema()!=null?(context.getTableSchema()+"."+context.getTableName()):context.getTableName();

  		String data=null;
  		String indexHint="";
  		if (mssqlContext.getSpatialindex()!=null && !mssqlContext.getSpatialindex().equals(""))
  		{
  			indexHint=" WITH(INDEX("+mssqlContext.getSpatialindex()+"))";
  		}

  		// Any connection type other than plugin, including a missing parameter, takes the OGR
  		// branch.
  		if (conType!=null && conType.equalsIgnoreCase("plugin"))
  		{
  			data=geoColumn+" from "+table.trim();   
  			String plugin=param.getLocalStringValue("cbinfo.mapserver.mssql.plugin");  

  			pluginTag="<plugin>'" + plugin + "'</plugin>\n";
  			conTypeTag="<connectiontype>plugin</connectiontype>";

  			// When a port was parsed, it follows the server after a comma.
  			if (ce.port!=null){
  				conTag="<connection>"+server+","+ce.port+";"+uid+";"+pwd+";database="+ce.database+";"+"Integrated Security=false" + "</connection>";
  			} else {
  				conTag="<connection>"+server+";"+uid+";"+pwd+";database="+ce.database+";"+"Integrated Security=false" + "</connection>";
  			}

  			dataTag="<data>" +
  					data +indexHint+" " + options+
  					"</data>";
  			if (mssqlContext.getTableFilter()!= null && !mssqlContext.getTableFilter().trim().equals(""))
  			{
  				String filter=mssqlContext.getTableFilter().trim();
  				// Square brackets in the filter become percent signs, and the filter is then
  				// XML-escaped inside its own tag.
  				filter=StringUtil.replaceAll(filter, "[", "%");
  				filter=StringUtil.replaceAll(filter, "]", "%");
  				filterTag +="<filter>" +HtmlUtils.xmlescape(filter)+"</filter>";
  			}

  		}
  		else
  		{
  			data=geoColumn+",* from "+table.trim()+indexHint;
  			conTypeTag="<connectiontype>OGR</connectiontype>";
  			if (ce.port!=null){
  				conTag="<connection>MSSQL:"+server+","+ce.port+";"+uid+";"+pwd+";database="+ce.database+";"+"Trusted_Connection=no" + "</connection>";
  			} else {
  				conTag="<connection>MSSQL:"+server+";"+uid+";"+pwd+";database="+ce.database+";"+"Trusted_Connection=no" + "</connection>";
  			}


  			if (mssqlContext.getTableFilter()!= null && !mssqlContext.getTableFilter().trim().equals(""))
  			{
  				// If the data already contains a where clause the filter is appended to it,
  				// otherwise it starts one; the check ignores case.
  				if (data.toLowerCase().indexOf(" where ")>=0)
  					data+="and ("+mssqlContext.getTableFilter().trim()+")";
  				else
  					data+=" where "+mssqlContext.getTableFilter().trim();
  			}  			

  			dataTag="<data>select "+data+"</data>";
  		}
  		// Endpoint options come before context options.
  		String opt=endpoint.getMapserverProcessingOptionXMLString()+context.getMapserverProcessingOptionXMLString();
  		// Always six newline-terminated segments; tags left empty, such as pluginTag and filterTag
  		// in the OGR branch, produce blank lines.
  		String result=conTypeTag+'\n'+
  		pluginTag+'\n'+
  		conTag+'\n'+
  		dataTag+'\n'+
  		filterTag+'\n'+
  		opt+'\n';
  		return result;
  	}
  	catch (Exception e)
  	{
  		// Any failure is rewrapped with the endpoint name, or null before the endpoint is known,
  		// while the original stack trace is kept.
  		Exception e2=new Exception("Error getting mapserver connection parameters for SQL server endpoint '"+(endpoint!=null?endpoint.getName():null)+"'. "+e);
  		e2.setStackTrace(e.getStackTrace());
  		throw e2;
  	}
  }


  /**
   * Holds the parsed parts; port stays null when the connect string has none.
   */
  protected static class ConnectElements
  {
    String server;
    String port;
    String database;
  }


  /**
   * The leading semicolon means the name only matches at the start of an option, not inside
   * another option's value.
   */
  final public static String DATABASE_NAME_OPTION=";databaseName=";

  // Splits a connect string of the form server[:port];option=value;... into server, port and database name
  protected static ConnectElements parseConnectString(String connect)
      throws IllegalArgumentException
  {
    ConnectElements ce=new ConnectElements();
    ce.port=null;
    // The last colon is taken as the port separator.
    int portSep=connect.lastIndexOf(':');
    if (portSep<0)
    {
      //no port 
      int pos=connect.indexOf(';');
      if (pos>=0)
        ce.server=connect.substring(0,pos);
      else
        ce.server=connect;
    }
    else
    {
      // Example: "host\inst:1435;databaseName=em_153" gives a span of 4, so port is "1435" and
      // server is "host\inst"; an empty or non-numeric port throws.
      int span=StringUtil.digitSpan(connect,portSep+1);
      if (span<1)
        throw new IllegalArgumentException("'"+connect+"' does not have a valid port number");
      ce.port=connect.substring(portSep+1,portSep+1+span);
      ce.server=connect.substring(0,portSep);
    }

    // A semicolon is required even when the server part parsed, since the database option must
    // follow one.
    int optSep=connect.indexOf(';');
    if (optSep<0)
      throw new IllegalArgumentException("Connection string '"+connect+"' is missing a database name");

    // The option string starts at the first semicolon, so the first option also carries the
    // leading semicolon that DATABASE_NAME_OPTION expects.
    String optionstr=connect.substring(optSep);
    int pos;
    // The match ignores case, so databasename= is found as well.
    pos=StringUtil.indexOfIgnoreCase(optionstr,MSSQLMapserverConStrCommand.DATABASE_NAME_OPTION);
    if (pos>=0)
    {
      // Example: ";databaseName=em_153;loginTimeout=5" yields "em_153;loginTimeout=5", which is
      // then cut at the next semicolon to "em_153".
      ce.database=optionstr.substring(pos+MSSQLMapserverConStrCommand.DATABASE_NAME_OPTION.length());
      pos=ce.database.indexOf(';');
      if (pos>=0)
        ce.database=ce.database.substring(0,pos);
    }
    else
      throw new IllegalArgumentException("Connection string '"+connect+"' is missing a database name");
    return ce;
  }
}
