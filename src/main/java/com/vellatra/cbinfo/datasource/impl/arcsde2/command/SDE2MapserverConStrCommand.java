/*
 * Builds the MapServer connection, connectiontype, data, filter and plugin elements as
 * newline-separated XML text for an ArcSDE datasource. It uses connection settings, context table
 * settings and a version value read from the input row. createIterator is not supported and always
 * throws.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Version;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class SDE2MapserverConStrCommand implements SDE2CommandInterface {
    
    private String commandName = "mapfile-datasource";

    public SDE2MapserverConStrCommand(){
        
    }

    public void remove() {
    }

    public String getName() 
    {
        return this.commandName;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The connection element lists server, "port:" plus the port, database, then username and
     * password joined by a comma and XML-escaped together.
     */
    public Object execute(SDE2Connection con, SDE2Context context, Object input) throws Exception {
        String conTag  = "<connection>" 
			             + con.getServer() 
			             + ","
			             + "port:"
			             + con.getPort()
			             + ","
			             + con.getDatabase() 
			             + "," 
			             + XmlUtils.xmlescape(con.getUsername() 
			             + "," 
			             + con.getPassword()) 
			             + "</connection>";
			                 
		String conTypeTag = "<connectiontype>SDE</connectiontype>";
						
		//mapserver versions above 4 use the arcsde plugin
		String plugin = "";
		// The plugin is considered only for MapServer major versions above 4. The datasource value
		// is tried first, then the global parameter, and connectiontype switches to plugin only
		// when a non-empty name is found.
		if (MapServerUtils.mapserverVersionMajor() > 4) {
		    plugin = con.getMapserverPlugin();
		    if (plugin == null || plugin.equals("")) {
		        // use globalproperties default plugin name if none is defined in the datasource
		        plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.arcsde.plugin");
		    }
		    if (plugin != null && !plugin.equals("")) {
		        conTypeTag = "<connectiontype>plugin</connectiontype>";	
		        plugin = XmlUtils.wrapElement("plugin",plugin)+"\n";
		    }
		}
		
		// The input must be a Row, otherwise the cast throws.
		Row inputParameters = (Row)input;
		SDE2Version versionObj = context.getVersion();
			
		// A non-empty version gets a leading comma. For example, table T, column SHAPE and version
		// v give <data>T,SHAPE,v</data>.
		String version = versionObj.getValue(inputParameters);			
		if(version != null && !version.equals("")){
			version = ","+version;
		}
		else{
			version = "";
		}
		
		
		String dataTag = "<data>"
			             + context.getTableName()
			             + ","
			             + context.getTableGeoColumn()
			             + version 
			             + "</data>";	
			
		String filter = "";
		// Square brackets become percent signs before escaping. For example, "[NAME] = 'x'"
		// becomes <filter>where %NAME% = 'x'</filter>.
		if(context.getTableFilter() != null && !context.getTableFilter().equals("")){
			filter = context.getTableFilter().trim(); 
			filter = StringUtil.replaceAllIgnoreCase(filter,"[","%");
			filter = StringUtil.replaceAllIgnoreCase(filter,"]","%");
			//escape
			filter = "<filter>where "+XmlUtils.xmlescape(filter)+"</filter>"+"\n";
		}
		

		return conTag+"\n"
		       +conTypeTag+"\n"
		       +dataTag+"\n"
		       +filter
		       +plugin
		       +context.getMapserverProcessingOptionXMLString()+"\n";
    }
    
    public Iterator createIterator(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
        throw new Exception("createIterator is not supported in command '"+this.getName()+"'");
    }

}
