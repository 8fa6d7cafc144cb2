/*
 * Sends a stored XML body by POST to the endpoint's service URL after filling bracketed
 * placeholders from the input row. It then parses the GML reply into rows, with the geometry
 * column renamed to the context's name.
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

public class WFSPostCommand extends WFSGetFeatureCommand{

	/**
	 * Request template with [column] placeholders. It stays unchanged between calls, because
	 * substitution builds a new string each time.
	 */
	private String postXML = null;	

 	public WFSPostCommand(String name, Properties parameters, String postXML){
		super(name, parameters);
		this.postXML = postXML;
    }

	public String getDescription(){
		return "WFS post";
	}
	
	public void remove() throws Exception{
		postXML = null;
	}

	public Object execute(WFSContext context, Row input) throws Exception{
		GMLParser parser = new GMLParser();
		String xml = StringUtil.replaceParameters(postXML, input, "[", "]");

		String urlString = ((WFSEndpoint)context.getEndpoint()).getWfsService();
		String gml = null;
		// Timing is recorded in the finally block, so a failed POST still counts toward
		// stat.wfs.execute.
		long startTime = System.currentTimeMillis();
		try{
			gml = HttpUtil.postXml(urlString,xml,null, null,"text/xml",context.isDebug());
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
