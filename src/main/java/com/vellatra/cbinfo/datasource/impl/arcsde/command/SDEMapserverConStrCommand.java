/*
 * Builds the XML fragment that describes an ArcSDE layer as a MapServer data source: connection,
 * connection type, data, an optional filter, an optional plugin and the context's processing
 * options, each ending with a newline. Only execute is supported, and createIterator always
 * throws.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;

public class SDEMapserverConStrCommand implements SDECommandInterface {
	private String commandName = "mapfile-datasource";

	public void remove(){
	}
	public String getName() {
		return commandName;
	}

	public String getDescription() {
		return null;
	}

	public Object execute(SDEConnection con, SDEContext context, Object input) throws Exception {
		// The connection is server, port:N, database, then user and password escaped together,
		// giving for example host,port:5151,db,u,p.
		String conTag = "<connection>"+con.getServer()+","+"port:"+con.getPort()+","+con.getDatabase()+","+XmlUtils.xmlescape(con.getUsername()+","+con.getPassword())+"</connection>";
		String conTypeTag = "<connectiontype>SDE</connectiontype>";
		String plugin = "";
		//if mapserver version >= 5 then load plugin
		if(MapServerUtils.mapserverVersionMajor() > 4){
			plugin = con.getMapserverPlugin();
			if(plugin == null || plugin.equals("")){
				plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.arcsde.plugin");
			}
			if(plugin != null && !plugin.equals("")){
				conTypeTag = "<connectiontype>PLUGIN</connectiontype>";
				 plugin = XmlUtils.wrapElement("plugin", plugin) +"\n";
			}
		}
		
		String version = context.getVersion();
		if(version != null && !version.equals(""))
			version = ","+version;
		else
			version = "";
		// The version is appended only when set, giving table,column or table,column,version.
		String dataTag = "<data>"+context.getTableName()+","+context.getTableGeoColumn()+version+"</data>";
		String filter = "";
		if(context.getTableFilter() != null && !context.getTableFilter().equals("")){
			filter = context.getTableFilter().trim();
			// Bracket placeholders become percent-delimited, so [id] becomes %id%, before the
			// filter is prefixed with where and escaped.
			filter = filter.replace('[', '%');				
			filter = filter.replace(']', '%');
			filter = "<filter>where "+XmlUtils.xmlescape(filter)+"</filter>\n";
		}
		return  conTag+"\n"+conTypeTag+"\n"+dataTag+"\n"+filter+plugin+context.getMapserverProcessingOptionXMLString()+"\n";
	}

	public Iterator createIterator(SDEConnection connection, SDEContext context, Object input) throws Exception {
		throw new Exception("createIterator is not supported in command '"+getName()+"'");
	}
}
