/*
 * Deletes the .shp, .dbf, .shx and .qix files sharing the context's base name under the
 * connection's path, skipping any that do not exist. It always returns null and records elapsed
 * time as a statistic.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;

import java.io.File;

public class SHPDropCommand extends SHPCommand
{
	public SHPDropCommand() throws Exception
	{
		super("drop");
	}
	

	public  Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		long start = System.currentTimeMillis();
		try
		{
			// With no file name there is nothing to delete, but the time is still recorded.
			if (context.getFilename() == null) return null;
			String filename = connection.getFullPath(context.getFilename());

			File shp = new File(filename+".shp");
			File dbf = new File(filename+".dbf");
			File shx = new File(filename+".shx");
			File qix = new File(filename+".qix");

			if (shp.exists()) shp.delete();
			if (dbf.exists()) dbf.delete();
			if (shx.exists()) shx.delete();
			if (qix.exists()) qix.delete();
			
			// For a temporary context the name is cleared, so the context no longer points at the
			// deleted files.
			if (context.isTemp()) context.setFilename(null);

			return null;
		}
		finally
		{
			double elapsed = (System.currentTimeMillis() - start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.shape.execute", elapsed);
		}
	}
	

}
