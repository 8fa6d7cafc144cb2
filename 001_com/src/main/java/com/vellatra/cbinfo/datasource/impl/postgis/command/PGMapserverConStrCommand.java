/*
 * Renders a MapServer layer XML fragment for the context's PostGIS table. It emits a
 * connectiontype, a connection string built from the endpoint's JDBC URL and credentials, an
 * optional plugin line, and the data statement with where text and USING clauses. These are
 * followed by an optional filter and the endpoint's then the context's processing options, one
 * element per line. Any failure is rethrown as one exception naming the endpoint, keeping the
 * original stack trace.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.postgis.PGEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class PGMapserverConStrCommand extends DBCommand {

    public PGMapserverConStrCommand() throws Exception {
        super("mapfile-datasource");
    }

    public void remove() {
        //nothing
    }

    public String getDescription() {
        return "";
    }

    public Object execute(PConnection connection, DBContext context, PCollection input) throws Exception {

        PGEndpoint endpoint = null;
        try {
            endpoint = (PGEndpoint) context.getEndpoint();

            String connect = endpoint.getConnect();
            String user = endpoint.getUser();
            String pass = endpoint.getPassword();

            //port follows the last ':', database name follows the last '/'
            int portSep = connect.lastIndexOf(':');
            int portEnd = connect.indexOf('/', portSep);
            String port = portEnd < 0 ? connect.substring(portSep + 1) : connect.substring(portSep + 1, portEnd);
            int hostSep = connect.indexOf("//");
            String host = connect.substring(hostSep < 0 ? 0 : hostSep + 2, portSep);

            int schemaSep = connect.lastIndexOf('/');
            String dbname = connect.substring(schemaSep + 1);

            user = "user=" + user;
            pass = "password=" + pass;
            host = "host=" + host;
            port = "port=" + port;
            dbname = "dbname=" + dbname;

            String geoColumn = null;

            //handle schema
            String table = (context.getTableSchema() != null ? (context.getTableSchema() + "." + context.getTableName()) : context.getTableName());

            // A blank table geometry column falls back to the context's geometry column.
            if (context.getTableGeoColumn() == null || context.getTableGeoColumn().trim().equals("")) {
                geoColumn = context.getGeometryColumn().trim();
            } else {
                geoColumn = context.getTableGeoColumn().trim();
            }

            String conTag = "<connection>" + user + " " + pass + " " + host + " " + port + " " + dbname + "</connection>";
            String dataTag = "<data>" + geoColumn + " from " + table.trim();
            //no spatial constraint here
            if (context.getWhere() != null && !context.getWhere().trim().equals("")) {
                // The where text is XML-escaped because it is embedded in the data element.
                dataTag += " where " + HtmlUtils.xmlescape(context.getWhere().trim());
            }

            String pkColumn = context.getTablePkColumn();
            String options1 = "";
            // The USING clauses follow the where text, e.g. "geom from public.roads where a=1
            // USING UNIQUE gid USING srid=4326 </data>"; a negative srid leaves out the srid
            // clause.
            if (pkColumn != null && !pkColumn.equals("")) {
                options1 = " USING UNIQUE " + pkColumn;
            }

            int srid = endpoint.getSrid();
            String options2 = "";
            if (srid >= 0) {
                options2 = " USING srid=" + srid;
            }

            dataTag += options1 + options2 + " </data>";

            //filter
            String filterTag = "";
            if (context.getTableFilter() != null && !context.getTableFilter().trim().equals("")) {
                //change [] to %
                String filter = context.getTableFilter().trim();
                // Bracket placeholders become percent form, so [name] turns into %name%.
                filter = StringUtil.replaceAll(filter, "[", "%");
                filter = StringUtil.replaceAll(filter, "]", "%");
                filterTag += "<filter>" + HtmlUtils.xmlescape(filter) + "</filter>";
            }

            //mapserver processing options
            String opt = endpoint.getMapserverProcessingOptionXMLString() + context.getMapserverProcessingOptionXMLString();

            //handle postgis plugin
            String plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.postgis.plugin");
            String conTypeTag = null;
            String pluginTag = "";
            // A non-blank cbinfo.mapserver.postgis.plugin setting switches the connection type to
            // plugin and adds a plugin element; otherwise the postgis type is used.
            if (plugin != null && !plugin.trim().equals("")) {
                conTypeTag = "<connectiontype>plugin</connectiontype>";
                pluginTag = "<plugin>" + plugin + "</plugin>\n";
            } else {
                conTypeTag = "<connectiontype>postgis</connectiontype>";

            }

            String result = conTypeTag + "\n" + conTag + "\n" + pluginTag + dataTag + "\n" + filterTag + "\n" + opt + "\n";
            return result;
        } catch (Exception e) {
            // A null endpoint, e.g. when the cast fails, shows as 'null' in the message.
            Exception e2 = new Exception("Error getting mapserver connection parameters for PostGIS endpoint '" + (endpoint != null ? endpoint.getName() : null) + "'. " + e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }
}
