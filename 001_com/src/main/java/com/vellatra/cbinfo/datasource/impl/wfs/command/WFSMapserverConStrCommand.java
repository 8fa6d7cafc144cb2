/*
 * Builds a text fragment for a mapfile data source without sending any request. It joins a WFS
 * connection type, a connection URL the context builds from the parameters, the context's
 * processing options, and a metadata block listing each mapfile metadata entry.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Enumeration;
import java.util.Properties;

public class WFSMapserverConStrCommand extends WFSCommand{

	private Properties mapfileMetadata = null;

	public WFSMapserverConStrCommand(Properties mapfileMetadata, Properties parameters) throws Exception{
		super("mapfile-datasource", parameters);
		this.mapfileMetadata = mapfileMetadata;
	}

	public void remove(){
	}

	public String getDescription(){
		return "";
	}

	public Object execute(WFSContext context, Row input) throws Exception{

		String connectionType = "<connectiontype>WFS</connectiontype>";

		// The URL sits inside XML, so parameters are joined with &amp; rather than &. No input row
		// is applied.
		String connection = "<connection>"+context.buildUrl(getParameters(),null,"&amp;")+"</connection>";

		// Each entry becomes a line of two quoted strings: name title with value Roads gives
		// "title" "Roads". Order follows the Properties enumeration, and a null metadata set
		// yields an empty block.
		StringBuffer metadata = new StringBuffer("<metadata>");
		if(mapfileMetadata != null){
			String name,value;
			for(Enumeration iter=mapfileMetadata.propertyNames();iter.hasMoreElements();){
				name = (String)iter.nextElement();
				value = mapfileMetadata.getProperty(name);
				metadata.append("\"");
				metadata.append(name);
				metadata.append("\" ");
				metadata.append("\"");
				metadata.append(value);
				metadata.append("\"\n");
			}
		}
		metadata.append("</metadata>\n");
		
		return connectionType +
		connection + 
		context.getMapserverProcessingOptionXMLString() + 
		metadata.toString(); 
	}
}
