/*
 * Produces a MapServer layer fragment for a WFS source instead of querying it. The fragment holds
 * a connectiontype element, a connection element with the context URL minus five request
 * parameters, and the context's processing options. It then adds a metadata block from the given
 * properties and, when srsname is set, a projection element.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.pcollection.Row;
import com.tormeria.lib.util.StringUtils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

public class WFSMapserverConStrCommand extends WFSCommand
{
	private Properties mapfileMetadata = null;
	

	public WFSMapserverConStrCommand(Properties mapfileMetadata, Properties urlParameters) throws Exception
	{
		super("mapfile-datasource", urlParameters);
		this.mapfileMetadata = mapfileMetadata;
	}
	public void remove()
	{
	
	}
	public String getDescription()
	{
		return "";
	}
	
	 
	public Object execute(WFSContext context, Row input) throws Exception
	{
		// The URL is built with no input row, and each removal below matches names ignoring case,
		// so SERVICE and service are both dropped.
		String con = context.buildUrl(getParameters(), null);
		con= removeParameter(con, "typename");
		con= removeParameter(con, "version");
		con= removeParameter(con, "request");
		con= removeParameter(con, "service");
		con= removeParameter(con, "srsname");
		
		String connectionType = "<connectiontype>WFS</connectiontype>\n";
		String connection = XmlUtils.wrapElement("connection",con) +"\n";
		
		StringBuilder metadata = new StringBuilder("<metadata>");
		 if (mapfileMetadata != null)
		 {
		   Enumeration iter = mapfileMetadata.propertyNames();
		   while(iter.hasMoreElements())
		   {
		     // Each pair is written as two quoted, XML-escaped strings on one line, so wfs_title
		     // and Roads give "wfs_title" "Roads". Properties gives no fixed order.
		     String name = (String)iter.nextElement();
		     String value = mapfileMetadata.getProperty(name);
               metadata.append("\"");
               metadata.append(XmlUtils.xmlescape(name));
               metadata.append("\" ");
               metadata.append("\"");
               metadata.append(XmlUtils.xmlescape(value));
               metadata.append("\"\n");
		   }
		 }
         metadata.append("</metadata>\n");
         
         if (getParameters() != null)
         {
        	 String srs = getParameters().getProperty("srsname");
        	 // An srsname of 4326 yields the quoted projection value "init=epsg:4326".
        	 if (srs != null && !srs.equals(""))
        	 {
        		 metadata.append(XmlUtils.wrapElement("projection","\"init=epsg:" + srs +  "\"" ));
        	 }
         }
         return connectionType + connection + context.getMapserverProcessingOptionXMLString() + metadata.toString();
	}
	
private String removeParameter(String url, String parameterName)
{

	String[] parts = url.split(Pattern.quote("?"));
	String parmPart = "";
	StringBuilder result = new StringBuilder();
	if (parts.length == 2)
	{
		result.append(parts[0]);
		result.append("?");
		parmPart = parts[1];
	} else
	{
		parmPart = parts[0];
	}
	
	String[] parm = parmPart.split("&");
	for(String s:parm)
	{
		String[] e = s.split("=");
		if (!e[0].equalsIgnoreCase(parameterName))
		{
			result.append(s);
			result.append("&");
		}
	}
	
	// Empty pairs in input such as a=1&&b=2 leave a doubled "&", which is collapsed here. The
	// trailing "&" added after the last kept pair is then cut. If every pair is removed, the
	// result ends in "?".
	StringUtils.replace(result,"&&", "&");
	if (StringUtils.lastChar(result) == '&')
	{
		result.setLength(result.length()-1);
	}
	return result.toString();
}

	

		

}
