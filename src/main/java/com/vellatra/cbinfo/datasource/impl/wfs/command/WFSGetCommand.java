/*
 * Issues a WFS GET request built from the command parameters and input row, then parses the GML
 * response into rows. It enforces the feature limit and renames the geometry column. Unlike
 * requestGML, it ignores the filter and any local file.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSEndpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

public class WFSGetCommand extends WFSGetFeatureCommand
{
	public WFSGetCommand(String name, Properties parameters)
	{
		super(name, parameters);
	}
	public String getDescription()
	{
		return "WFS get";
	}

	/**
	 * This is empty, so name and parameters stay set after removal.
	 */
	public void remove() throws Exception
	{
	}
	public Object execute(WFSContext context, Row input) throws Exception
	{
		GMLParser parser = new GMLParser();
		String urlString = context.buildUrl(getParameters(), input);
		long start = System.currentTimeMillis();
		String gml = null;
		try
		{
			WFSEndpoint endp = (WFSEndpoint)context.getEndpoint();
			String defaultCharset = endp.getCharsetName();
			gml = HttpUtil.getXml(urlString, null, getAuth(endp), defaultCharset, context.isDebug());
		} finally
		{
			// Timing is recorded in finally, so failed requests also count in stat.wfs.execute.
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.wfs.execute", elapsed);

		}

		RowList result = parser.getRowList(gml);
		
		if(result != null)
		{
		   // Equality already fails: with a limit of 1000, a result of exactly 1000 rows throws
		   // the context's message.
		   if (result.size() >= context.getMaxFeatureRestriction())
		   {
			 throw new Exception(context.getMaxFeatureRestrictionText());
		   }
		   
		   renameGeometryColumn(result, context);
		}
		
		

		return result;
		}
}
