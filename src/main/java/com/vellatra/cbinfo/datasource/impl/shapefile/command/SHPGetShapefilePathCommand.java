/*
 * Returns the context's shapefile name resolved to a full path by the connection, as a String
 * without extension. The input collection is ignored.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.jdaf.pcollection.PCollection;

public class SHPGetShapefilePathCommand  extends SHPCommand
{

	public static final String COMMAND_NAME = "get-shapefile-path";

	
	public SHPGetShapefilePathCommand() throws Exception
	{
		super(COMMAND_NAME);
	}
	

	
	
	
	
	public  Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		String filename = connection.getFullPath(context.getFilename());
		return filename;
	}
	


}
