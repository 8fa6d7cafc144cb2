/*
 * Builds the MapServer layer XML fragment for an ArcSDE datasource by joining connection,
 * connectiontype, data, an optional filter, an optional plugin and the context's processing
 * options. Connection details come from SDE2Connection. The table, geometry column, version and
 * filter come from SDE2Context. The version is resolved against the input Row. Iteration is not
 * offered: createIterator always throws.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Version;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class SDE2MapserverConStrCommand implements SDE2CommandInterface {
	/**
	 * Fixed command name that getName returns.
	 */
	private String commandName = "mapfile-datasource";
	
	@Override
	public void remove() {
	}
	
	@Override
	public String getName() {
		return this.commandName;
	}

	@Override
	public String getDescription() {
		return null;
	}
	
	/**
	 * The input must be a Row because it is cast before the version is resolved; the result is a
	 * newline-separated string of tags.
	 */
	public Object execute(SDE2Connection con, SDE2Context context, Object input) throws Exception {
		// Server, port, database, user and password are joined with commas; user and password are
		// XML-escaped.
		String conTag = "<connection>" +
			con.getServer() + "," +
			"port:" + con.getPort() + "," +
			con.getDatabase() + "," + 
			HtmlUtils.xmlescape(con.getUsername()) + "," + 
			HtmlUtils.xmlescape(con.getPassword()) + "" +
			"</connection>";
			
		String conTypeTag = "<connectiontype>SDE</connectiontype>";
		String plugin = "";
		
		// A plugin is only considered when the configured MapServer version string starts with
		// "5"; otherwise the type stays SDE and no plugin tag is emitted.
		if(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.version").startsWith("5")) {
			/**
			 * For MapServer 5, a plugin should be defined.
			 * Plugin can be defined on a global level or on a datasource level.
			 */
			plugin = con.getMapserverPlugin();
			// The datasource's own plugin wins, and a null or empty value falls back to the global
			// parameter.
			if(plugin==null || plugin.equals("")) {
				/* Get global plugin */
				plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.arcsde.plugin");
			}
			if(plugin!=null && !plugin.equals("")) {
				// If both values are empty the type stays SDE; otherwise the plugin name is
				// wrapped in single quotes inside its tag.
				conTypeTag = "<connectiontype>PLUGIN</connectiontype>";
				plugin = "<plugin>'" + plugin + "'</plugin>\n";
			}
		}

		/* Handle versioning */
		Row inputParameters = (Row)input;
		SDE2Version versionObj = context.getVersion();
		String version = versionObj.getValue(inputParameters);
		// An empty version adds nothing, so table ROADS, column SHAPE and version V1 give
		// <data>ROADS,SHAPE,V1</data>, while no version gives <data>ROADS,SHAPE</data>.
		if(version==null || version.equals("")) {
			version = "";
		} else {
			version = ("," + version);
		}

		/* Handle spatial column */
		String dataTag = "<data>" + 
			context.getTableName() + "," + 
			context.getTableGeoColumn() + 
			version +
			"</data>";
		
		/* Handle filter */
		String filter = "";
		if(context.getTableFilter()!=null && !context.getTableFilter().equals("")) {
			filter = context.getTableFilter().trim();
			// Square brackets become percent signs before XML escaping, so "NAME = [X]" becomes
			// "<filter>where NAME = %X%</filter>".
			filter = StringUtil.replaceAll(filter, "[", "%");
			filter = StringUtil.replaceAll(filter, "]", "%");
			filter = "<filter>where " + HtmlUtils.xmlescape(filter) + "</filter>\n";
		}
		// Filter and plugin carry their own trailing newline only when present, so absent parts
		// leave no blank lines.
		return conTag + "\n" + conTypeTag + "\n" + dataTag + "\n" + filter + plugin + context.getMapserverProcessingOptionXMLString() + "\n";
	}

	@Override
	public Iterator createIterator(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		throw new Exception("createIterator is not supported in command '" + this.getName() + "'");
	}
}
