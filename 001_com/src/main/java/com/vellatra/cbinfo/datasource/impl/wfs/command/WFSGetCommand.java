/*
 * Issues an HTTP GET to a URL the context builds from the command's parameters and the input row.
 * It parses the returned GML into rows and aligns the geometry column name with the context.
 * Unlike the shared helper, it ignores a context filename and the endpoint's request encoding.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

public class WFSGetCommand extends WFSGetFeatureCommand{

	public WFSGetCommand(String name, Properties parameters){
		super(name, parameters);
    }

	public String getDescription(){
		return "WFS get";
	}
	
	public void remove() throws Exception{
	}
	
	public Object execute(WFSContext context, Row input) throws Exception{
		GMLParser parser = new GMLParser();
		String urlString = context.buildUrl(getParameters(),input,"&");
		String gml = null;
		// Elapsed seconds are recorded under stat.wfs.execute in the finally block, so failed
		// requests are timed too.
		long startTime = System.currentTimeMillis();
		try{
			gml = HttpUtil.getXml(urlString,null,null,context.isDebug());
		}finally{
			double d = (System.currentTimeMillis()-startTime) / 1000d;
			GlobalRessources.getInstance().updateStat("stat.wfs.execute", d);
		}
		RowList result = parser.getRowList(gml);
		if(result != null){
			renameGeometryColumn(result, context);
		}
		return result;
	}
}
