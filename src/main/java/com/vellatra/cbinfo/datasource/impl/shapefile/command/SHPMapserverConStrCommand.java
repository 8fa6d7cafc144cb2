/*
 * Builds a MapServer data source snippet: the full shapefile path inside a data element, followed
 * by the context's processing-options XML string and a newline. The input is ignored.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.jdaf.pcollection.PCollection;

public class SHPMapserverConStrCommand  extends SHPCommand
{

	
	public SHPMapserverConStrCommand() throws Exception
	{
		super("mapfile-datasource");
	}
	

		

	public  Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		String filename = connection.getFullPath(context.getFilename());
		String result  = "<data>" + filename + "</data>" +  context.getMapserverProcessingOptionXMLString() + "\n";
		return result;
	}
	
}
