/*
 * Builds the XML fragment that defines a MapServer Oracle Spatial layer data source from the
 * endpoint's credentials, TNS name and SRID and from the context's table settings. execute
 * assembles the connectiontype, connection, optional plugin, data, filter and processing option
 * elements and returns them as newline-separated text. It picks the plugin connection type when
 * the cbinfo.mapserver.oracle.plugin parameter is set.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.tormeria.lib.util.StringUtils;

public class ORASPMapserverConStrCommand extends DBCommand {

	public ORASPMapserverConStrCommand() throws Exception {
		super("mapfile-datasource");
	}

	@Override
	public void remove() {
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public Object execute(PConnection connection, DBContext context, PCollection input) throws Exception {
		ORASPEndpoint endpoint = (ORASPEndpoint) context.getEndpoint();
		String user = endpoint.getUser();
		String pass = endpoint.getPassword();

		// Prefer the table's own geometry column over the generic one
		String geoColumn = null;
		if ((context.getTableGeoColumn() != null) && !context.getTableGeoColumn().trim().equals("")) {
			geoColumn = context.getTableGeoColumn().trim();
		} else {
			geoColumn = context.getGeometryColumn().trim();
		}

		// A null or empty TNS name yields user/password with no @ suffix.
		String tnsName = endpoint.getTnsName();
		if ((tnsName != null) && !tnsName.equals("")) {
			tnsName = "@" + tnsName;
		} else {
			tnsName = "";
		}

		int srid = endpoint.getSrid();
		String sridStr = "";
		// An SRID of -1 leaves out the SRID clause.
		if (srid != -1) {
			sridStr = "SRID " + srid;

		}

		String pkColumn = context.getTablePkColumn();
		if ((pkColumn != null) && !pkColumn.equals("")) {
			pkColumn = "UNIQUE " + pkColumn;
		} else {
			pkColumn = "";
		}

		String options = "";
		// A USING clause is added when a key or an SRID is present; for example, key id and SRID
		// 4326 give " USING UNIQUE id SRID 4326", while a key with SRID -1 leaves a trailing
		// space.
		if (!(pkColumn + sridStr).equals("")) {
			options = " USING " + pkColumn + " " + sridStr;
		}

		String table = (context.getTableSchema() != null)
				? (context.getTableSchema() + "." + context.getTableName())
				: context.getTableName();

		/*
		 * Mapserver Oracle Spatial layer:
		 * <connection>user/password@tns</connection>
		 * <data>geometry from table [where ...] [USING UNIQUE pk SRID srid]</data>
		 */

		String conTag = "<connection>" + XmlUtils.xmlescape(user + "/" + pass) + tnsName + "</connection>";
		String dataTag = "<data>" + geoColumn
			+ " from " + table.trim();

		// Only the where condition is XML-escaped here; the geometry column and table name go into
		// the data element as they are.
		if ((context.getWhere() != null) && !context.getWhere().trim().equals("")) {
			dataTag += " where " + XmlUtils.xmlescape(context.getWhere().trim());

		}
		dataTag += options;
		dataTag += "</data>";

		String plugin = GlobalRessources.getInstance().getCBInfoParam()
				.getLocalStringValue("cbinfo.mapserver.oracle.plugin");

		String conTypeTag = null;
		String pluginTag = "";
		// A non-blank plugin value switches the connection type to plugin and adds a plugin
		// element; otherwise the native oraclespatial type is used.
		if ((plugin != null) && !plugin.trim().equals("")) {
			conTypeTag = "<connectiontype>plugin</connectiontype>";
			pluginTag = XmlUtils.wrapElement("plugin", plugin) + "\n";
		} else {
			conTypeTag = "<connectiontype>oraclespatial</connectiontype>";
		}

		String filterTag = "";
		if ((context.getTableFilter() != null) && !context.getTableFilter().trim().equals("")) {
			String filter = context.getTableFilter().trim();
			// Square brackets in the table filter become percent signs before escaping; for
			// example, [name] = 'x' becomes %name% = 'x'.
			filter = StringUtils.replace(filter, "[", "%");
			filter = StringUtils.replace(filter, "]", "%");
			filterTag += "<filter>" + XmlUtils.xmlescape(filter) + "</filter>";
		}

		// The endpoint's processing options are placed before the context's.
		String opt = endpoint.getMapserverProcessingOptionXMLString()
				+ context.getMapserverProcessingOptionXMLString();

		String result = conTypeTag + "\n" + conTag + "\n" + pluginTag + dataTag + "\n" + filterTag + "\n" + opt + "\n";

		return result;
	}

}
