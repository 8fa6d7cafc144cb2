/*
 * Shared base for commands that return WFS features. requestGML gets GML text from a local file
 * named by the context, or from the endpoint by POST or GET. renameGeometryColumn makes the parsed
 * rows expose their geometry under the context's column name. createIterator runs the subclass's
 * execute and wraps the row list in an in-memory spatial iterator, so execute must return a
 * RowList or null.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSEndpoint;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSQueryBuilder;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.XmlReader;

import java.io.File;
import java.util.Properties;

public abstract class WFSGetFeatureCommand extends WFSCommand{

	public WFSGetFeatureCommand(String name, Properties parameters){
		super(name, parameters);
	}

	public Iterator createIterator(WFSContext context, Row input) throws Exception{
		RowList rl = (RowList)execute(context,input);
		// A null result still yields an iterator, built over a null row list.
		if(rl == null)
			return new MEMSpatialIterator(null,context.getGeometryColumn(),true);
		return new MEMSpatialIterator(rl,context.getGeometryColumn(),true);
	}
	
	protected String requestGML(WFSContext context, Row input) throws Exception{
		String gml = null;
		
		// A context filename takes precedence over any network request, and the reader is closed
		// even if reading fails.
		if(context.getFilename() != null){
			String filename = context.getFilename();
			XmlReader xmlReader = new XmlReader(new File(filename));
			try{
				gml = xmlReader.readXml();
			}finally{
				xmlReader.close();
			}
		}else{

			WFSQueryBuilder qb = new WFSQueryBuilder();

			long startTime = System.currentTimeMillis();
			try{
				// An encoding of "xml", in any case, sends a query document by POST to the service
				// URL. Any other value sends a GET whose URL is built from this command's
				// parameters.
				if(((WFSEndpoint)context.getEndpoint()).getWfsRequestEncoding().equalsIgnoreCase("xml")){
					String urlString = ((WFSEndpoint)context.getEndpoint()).getWfsService();
					String xml = qb.buildHttpPostRequest(context,input);
					gml = HttpUtil.postXml(
							urlString, 
							xml, 
							null, 
							null, 
							"text/xml", 
							context.isDebug());
				}else{
					qb.setParameters(getParameters());
					String urlString = qb.buildHttpGetRequestURL(context,input);
					gml = HttpUtil.getXml(
							urlString,
							null,
							null,
							context.isDebug());
				}
			}finally{
				double d = (System.currentTimeMillis()-startTime) / 1000d;
				GlobalRessources.getInstance().updateStat("stat.wfs.execute", d);
			}
		}
		return gml;
	}

	protected void renameGeometryColumn(RowList rl, WFSContext context) throws Exception{
		RowMetadata rm = rl.getMetadata();
		// Returns early when the name already exists, so the list never gets two columns with that
		// name. If no geometry-typed column exists, nothing changes.
		if(rm.columnExist(context.getGeometryColumn())){
			return;
		}

		// rename the first geometry-typed column (type index 9)
		for(int i=0;i<rm.size();i++){
			if(rm.column(i).getType().getIndex() == 9){
				rm.renameColumn(rm.column(i).getName(), context.getGeometryColumn());
				break;
			}
		}
	}
}
