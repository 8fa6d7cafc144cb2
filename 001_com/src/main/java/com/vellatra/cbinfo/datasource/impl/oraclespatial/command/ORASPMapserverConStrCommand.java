/*
 * Produces the MapServer layer connection settings for an Oracle Spatial table as a block of tag
 * lines. The lines are the connection type, the login, an optional plugin, the data statement with
 * its USING options, an optional filter, and the processing options from the endpoint and the
 * context. The plugin choice comes from the global cbinfo.mapserver.oracle.plugin parameter, not
 * from the datasource XML.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class ORASPMapserverConStrCommand extends DBCommand
{
  /*------------------------------------------------------------------------*\
  |*                                CONSTRUCTORS                            *|
  \*------------------------------------------------------------------------*/
  public ORASPMapserverConStrCommand() throws Exception
  {
    super("mapfile-datasource");
  }
  /*------------------------------------------------------------------------*\
  |*                               INTERFACES IMPLEMATATIONS               *|
  \*------------------------------------------------------------------------*/
  public void remove()
  {
  }
  public String getDescription()
  {
    return "";
  }

  public Object execute(PConnection connection,DBContext context,PCollection input) throws Exception
  {
    ORASPEndpoint endpoint = (ORASPEndpoint) context.getEndpoint();
    String user = endpoint.getUser();
    String pass = endpoint.getPassword();
    String geoColumn = null;
    // A non-blank table geometry column wins; otherwise the context's geometry column is used, and
    // since trim is called on it, it must be set.
    if (context.getTableGeoColumn() != null && !context.getTableGeoColumn().trim().equals(""))
      geoColumn = context.getTableGeoColumn().trim();
    else
      geoColumn = context.getGeometryColumn().trim();
    String tnsName = endpoint.getTnsName();
    if (tnsName != null && !tnsName.equals(""))
      tnsName = "@" + tnsName;
    else
      tnsName = "";
    int srid = endpoint.getSrid();
    String sridStr = "";
    // An SRID of -1 leaves the SRID clause out.
    if (srid != -1)
      sridStr = "SRID " + srid;
    String pkColumn = context.getTablePkColumn();
    if (pkColumn != null && !pkColumn.equals(""))
      pkColumn = "UNIQUE " + pkColumn;
    else
      pkColumn = "";
    String options = "";
    // USING is added only when a key or an SRID exists. Key id with SRID 25832 gives ' USING
    // UNIQUE id SRID 25832'; the key alone gives ' USING UNIQUE id ' with a trailing space.
    if (!(pkColumn + sridStr).equals(""))
      options = " USING " + pkColumn + " " + sridStr;

    String table = null;
    if (context.getTableSchema() != null)
      table = context.getTableSchema() + "." + context.getTableName();
    else
      table = context.getTableName();
    String conTag = "<connection>" + user + "/" + pass + tnsName + "</connection>";
    String dataTag = "<data>" + geoColumn + " from " + table.trim();
    // The context's where clause goes into the data statement ahead of the USING options, while
    // the table filter gets its own filter tag below.
    if (context.getWhere() != null && !context.getWhere().trim().equals(""))
      dataTag = dataTag + " where " + context.getWhere().trim();
    dataTag = dataTag + options;
    dataTag = dataTag + "</data>";
    String plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.oracle.plugin");
    String conTypeTag = null;
    String pluginTag = "";
    // A non-blank plugin parameter switches the connection type to plugin and adds a line with the
    // quoted plugin value, which carries its own newline.
    if (plugin != null && !plugin.trim().equals(""))
    {
      conTypeTag = "<connectiontype>plugin</connectiontype>";
      pluginTag = "<plugin>'" +plugin +"'</plugin>\n";
    }
    else
      conTypeTag = "<connectiontype>oraclespatial</connectiontype>";
    String filterTag = "";
    if ( context.getTableFilter() != null && !context.getTableFilter().trim().equals("")) {
      String filter = context.getTableFilter().trim();
      // Square brackets become percent signs before XML escaping, so [name] = 1 becomes %name% =
      // 1.
      filter = StringUtil.replaceAll(filter, "[", "%");
      filter = StringUtil.replaceAll(filter, "]", "%");
      filterTag = filterTag + "<filter>" +HtmlUtils.xmlescape(filter) +"</filter>";
    }
    
    // MSP options
    String opt = endpoint.getMapserverProcessingOptionXMLString() +context.getMapserverProcessingOptionXMLString();
    
    // Compose
    String result = conTypeTag +"\n" +conTag +"\n" +pluginTag +dataTag +"\n" +filterTag +"\n" +opt +"\n";
    // pluginTag is either empty or ends in a newline, so no blank line appears without a plugin;
    // an empty filterTag still leaves an empty line.
    return result;
  }
}
