/*
 * Takes a fixed XML request body and fills its placeholders from the input row. It posts the body
 * to the endpoint's WFS service URL, parses the GML into rows, enforces the feature limit and
 * renames the geometry column. The filter field and any context filename are not used.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

public class WFSPostCommand extends WFSGetFeatureCommand
{
	private String postXML = null;
	
	public WFSPostCommand(String name, Properties parameters, String postXML)
	{
		super(name, parameters);
		this.postXML = postXML;
	}
	
	public String getDescription()
	{
		return "WFS post";
	}
	
	public void remove() throws Exception
	{
		// Clears the body template, so a later execute would fill placeholders into a null
		// template.
		this.postXML = null;
	}
	
	public Object execute(WFSContext context, Row input) throws Exception
	{
		GMLParser parser = new GMLParser();
		// Bracketed placeholders such as [id] take their values from the input row.
		String xml = StringUtil.replaceParameters(postXML, input,"[","]");
		
		String urlString = ((WFSEndpoint)context.getEndpoint()).getWfsService();
		long start = System.currentTimeMillis();
		String gml = null;
		try
		{
   		    WFSEndpoint endp = (WFSEndpoint)context.getEndpoint();
        	String defaultCharset = endp.getCharsetName();
			gml = HttpUtil.postXml(urlString, xml, null, getAuth(endp), "text/xml", defaultCharset, false, context.isDebug());
		} finally
		{
			// Recorded in finally, so failed posts also count in stat.wfs.execute.
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;			
			GlobalRessources.getInstance().updateStat("stat.wfs.execute", elapsed);			
		}
				
		RowList result = parser.getRowList(gml);

		if(result != null)
		{
		   // Reaching the limit fails: with a limit of 500, a result of 500 rows throws the
		   // context's message.
		   if (result.size() >= context.getMaxFeatureRestriction())
		   {
			 throw new Exception(context.getMaxFeatureRestrictionText());
		   }

		   renameGeometryColumn(result, context);

		}
		
		
		return result; 
	}
}
