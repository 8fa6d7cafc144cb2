/*
 * Builds the connection section of a MapServer layer as tagged text from the SDE connection and
 * context. It emits, in order, the connection, the connection type, the data, an optional filter,
 * an optional plugin and the context's processing options. createIterator is not supported.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.jdaf.global.StringUtil;

public class SDEMapserverConStrCommand implements SDECommandInterface {
    private String commandName = "mapfile-datasource";

    public SDEMapserverConStrCommand() {
    }
    

    public void remove() {
    }


    public String getName() {
        return commandName;
    }

    public String getDescription() {
        return null;
    }

    

    public Object execute(SDEConnection con, SDEContext context, Object input) throws Exception {
        // Server, port, database, user and password are joined with commas, and the port is
        // prefixed with "port:", for example "host,port:5151,db,…".
        String conTag = "<connection>"+con.getServer()+","+"port:"+con.getPort()+","+con.getDatabase()+","+con.getUsername()+","+con.getPassword()+"</connection>";
        String conTypeTag = "<connectiontype>SDE</connectiontype>";

        String plugin = "";
        // A plugin is considered only when the configured MapServer version starts with "5".
        // Otherwise the plugin stays empty and the type stays SDE.
        if (GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.version").startsWith("5")) {
            plugin = con.getMapserverPlugin();
            // fall back to the global plugin setting when the connection has none
            if (plugin==null || plugin.equals(""))
                plugin = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.arcsde.plugin");
            // A non-empty plugin switches the type to PLUGIN and is wrapped in single quotes
            // inside its tag.
            if (plugin!=null && !plugin.equals("")) {
               conTypeTag = "<connectiontype>PLUGIN</connectiontype>";
               plugin = "<plugin>'"+plugin+"'</plugin>\n";
            }
        }
        
        String version = context.getVersion();
        // A version is appended after a comma. Table "roads", column "shape" and version "v1" give
        // <data>roads,shape,v1</data>.
        if (version!=null && !version.equals(""))
          version = ","+version;
        else
            version = "";
               
        String dataTag = "<data>"+context.getTableName()+","+context.getTableGeoColumn()+version+"</data>";
        String filter = "";
        if (context.getTableFilter()!=null && !context.getTableFilter().equals("")) {
            filter = context.getTableFilter().trim();
            // Square brackets become percent signs, so "id=[id]" turns into "id=%id%". The result
            // is then XML-escaped and prefixed with "where".
            filter = StringUtil.replaceAll(filter, "[", "%");
            filter = StringUtil.replaceAll(filter, "]", "%");
            filter = "<filter>where "+HtmlUtils.xmlescape(filter)+"</filter>\n";
        }
                
            
        // The filter and plugin parts carry their own trailing newline, so they vanish completely
        // when empty.
        return conTag+"\n"+conTypeTag+"\n"+dataTag+"\n"+filter+plugin+context.getMapserverProcessingOptionXMLString()+"\n";
    }

    public Iterator createIterator(SDEConnection connection, SDEContext context, Object input) throws Exception {
        throw new Exception("createIterator is not supported in command '" + getName() + "'");
    }

}
