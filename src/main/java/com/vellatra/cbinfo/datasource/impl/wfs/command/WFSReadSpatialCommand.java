/*
 * Reads features through requestGML, so the filter, the local file and the POST/GET choice all
 * apply. It returns them as rows after the feature limit check and the geometry column rename.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

public class WFSReadSpatialCommand extends WFSGetFeatureCommand
{
	
	public WFSReadSpatialCommand(Properties parameters)
	{
		super("read-spatial", parameters);    
	}
 
	public Object execute(WFSContext context, Row input) throws Exception
	{
		
		String gml = requestGML(context, input);
				
		GMLParser parser = new GMLParser();
		RowList result = parser.getRowList(gml);
		
		if(result != null)
		{
		   // Equality already throws, for example 100 rows against a limit of 100.
		   if (result.size() >= context.getMaxFeatureRestriction())
		   {
			 throw new Exception(context.getMaxFeatureRestrictionText());
		   }
           renameGeometryColumn(result, context);
		}		
		
		
		return result;
	}
	
}
