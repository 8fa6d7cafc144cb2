/*
 * Shared base for GetFeature-style commands. It holds an optional filter, and fetches GML either
 * from a local file named by the context or from the WFS endpoint. It offers WFSIterator for
 * iteration. Subclasses call requestGML, parse the result and then call renameGeometryColumn so
 * the geometry lands under the name the context expects.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSEndpoint;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSIterator;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSQueryBuilder;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.XmlReader;

import java.io.File;
import java.util.Properties;

public abstract class WFSGetFeatureCommand extends WFSCommand
{
	/**
	 * Filter text whose bracketed placeholders, such as [id], are filled from the input row before
	 * each request.
	 */
	String filter = null;

	public WFSGetFeatureCommand(String name, Properties parameters)
	{
		super(name, parameters);		
	}
 
   public Iterator createIterator(WFSContext context, Row input) throws Exception
   {
	return new WFSIterator(context,this, input);
   }

   public String getFilter()
   {
   	return filter;
   }
   public void setFilter(String filter)
   {
	this.filter = filter;
   }

 	protected String requestGML(WFSContext context, Row input) throws Exception
	{
		// A context filename bypasses the network entirely, including authentication and the
		// timing statistic.
		if (context.getFilename() != null)
		{
			String filename = context.getFilename();
			XmlReader xmlReader = new XmlReader(new File(filename));
			try
			{
				return xmlReader.readXml();
			}
			finally
			{
				xmlReader.close();
			}
		   
		}
		
		WFSQueryBuilder qb = new WFSQueryBuilder();
		long start = System.currentTimeMillis();
		
		String gml = null;
		try
		{
			WFSEndpoint endp = (WFSEndpoint)context.getEndpoint(); 
			String defaultCharset = endp.getCharsetName();
		// An endpoint encoding of "xml", in any case, sends a POST to the service URL with a body
		// built from the filter. Any other value sends a GET whose URL also includes the command
		// parameters.
		if (endp.getWfsRequestEncoding().equalsIgnoreCase("xml"))
		{
			String urlString =endp.getWfsService();
			String f = StringUtil.replaceParameters(filter, input, "[", "]");
		    String xml = qb.buildHttpPostRequest(context, f, input);
			gml = HttpUtil.postXml(urlString, xml, null, getAuth(endp), "text/xml", defaultCharset, false, context.isDebug());
					
		} 
		else
		{
			qb.setParameters(getParameters());
			String f = StringUtil.replaceParameters(filter, input,"[","]");
			String urlString = qb.buildHttpGetRequestURL(context, f, input);
			gml = HttpUtil.getXml(urlString,null, getAuth(endp), defaultCharset, context.isDebug());
		}

		}
		finally
		{
			// Recorded in finally so failed requests are timed as well.
			double elapsed = (System.currentTimeMillis() - start) / 1000.0;
			GlobalRessources.getInstance().updateStat("stat.wfs.execute", elapsed);			
		}

		return gml;
		
	}
 	

	
	
	/**
	 * Ensures the first geometry-typed column carries the context's geometry column name, or
	 * shape_wkt when context is null. If that name already exists, or no column has the type,
	 * nothing changes. Only the first match is renamed.
	 */
	public static void renameGeometryColumn(RowList rl, WFSContext context) throws Exception
	{
		RowMetadata rm = rl.getMetadata();
		if (context != null && rm.columnExists(context.getGeometryColumn()))
        {
        	return;
        }
        if (context == null && rm.columnExists("shape_wkt"))
        {
        	return;
        }
        
        // Rename the first geometry column (type index 9)
        int i = 0;
        while(i<rm.size())
        {
            if (rm.column(i).getType().getIndex() == 9)
            {
            	if (context != null)
            		rm.renameColumn(rm.column(i).getName(), context.getGeometryColumn());
            	else
            		rm.renameColumn(rm.column(i).getName(), "shape_wkt");
            	break;
            }
            i = i + 1;
        }
		
	}

}
