/*
 * Writes the input rows to a shapefile. execute transforms the input into a RowList, works out the
 * file name and geometry type, then either appends to an existing .shp or creates a new one. It
 * can also run a configured external tool to build a QIX index, and returns a row describing the
 * output. DBF columns come from the context's row mapper when one is set, otherwise from the input
 * columns. Elapsed time is recorded as a statistic whether or not execution succeeds.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.cbinfo.util.ShapeFileWriter;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;

public class SHPCreateAndWriteCommand extends SHPWriteCommand
{
	private static String COMMAND_NAME = "create-and-write";
	
	public SHPCreateAndWriteCommand() throws Exception
	{
		super(COMMAND_NAME);
	}
	
	

	
	public  Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		long start = System.currentTimeMillis();
		try
		{
			RowList rl = transform(context, input);
			
			// With no rows, or with a negative geometry type below, nothing is written and null is
			// returned, though the finally block still records the time.
			if (rl == null || rl.size() <= 0) return null;		
			
			String filename = getFilename(connection, context);
			int geometryType = getGeometryType(context, rl);
			if (geometryType < 0) return null;
			
			ShapeFileWriter writer = null;
			// Appending happens only when the context asks for it and the .shp already exists.
			// Append mode on a missing file falls back to creating a new shapefile.
			if (context.isAppend() && new File(filename + ".shp").exists())
			{
				writer = append2Shapefile(context, rl, filename, geometryType);
			}		
			else
			{
				writer = createAndWriteShapefile(context, rl, filename, geometryType);
			}
	
			if (context.isGenerateQIX())
			{
				CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
				String cmd = p.getLocalStringValue("cbinfo.shptree.exe");
				// The command line is the configured executable, a space and the file base name. A
				// non-zero exit code fails the whole execute, with the tool's stderr in the
				// message.
				cmd = cmd + " " + filename;
				ProcessRunner pr = new ProcessRunner();
				int rc = pr.run(cmd, null);
				if (rc != 0) throw new Exception("Error creating QIX file for '" + filename + "'. Exit code " + rc + ". Error message:" + pr.getStdErrAsString());
			}
	
			Row r = createOutputRow(filename, geometryType, writer);
			return r;
		}
		finally
		{
			double elapsed = (System.currentTimeMillis() - start)/1000.0;
			GlobalRessources.getInstance().updateStat("stat.shape.execute", elapsed);
		}

	}
	
	private ShapeFileWriter createAndWriteShapefile(ShapefileContext context, RowList rl, String filename, int geometryType) throws Exception
	{
		ShapeFileWriter writer = new ShapeFileWriter();
		
		RowMetadata dbfRowMeta = createDbfRowMetadata(context, rl);
		
		writer.createShapeFile(geometryType, filename, dbfRowMeta, rl, 3, context.getGeometryColumn());

		return writer;
	}
	
	private RowMetadata createDbfRowMetadata(ShapefileContext context, RowList rl) throws Exception
	{
		RowMetadata dbfRowMeta = null;
		if (context.getRowMapper() != null)
		{
			dbfRowMeta = context.getRowMapper().getMapperRowMetadata("datasource-metadata");
		}
		else
		{
			ColumnMetadata[] cm = rl.getMetadata().getColumnMetadata();
			dbfRowMeta = new RowMetadata(0);
			for (int i = 0;i < cm.length;i++)
			{
				if (cm[i].getType().getIndex() == 9) continue;  // Skip columns of type index 9.
				if (context.getGeometryColumn() != null && cm[i].getName().equalsIgnoreCase(context.getGeometryColumn())) continue; // Skip geometry column if set in context.
				
				ColumnMetadata cm2 = getColumnMetadata(rl, cm[i], i);
				dbfRowMeta.add(cm2);
			}
		}
		return dbfRowMeta;
	}
	
	private ColumnMetadata getColumnMetadata(RowList rl, ColumnMetadata cm, int i)
	{
		ColumnMetadata cm2 = null;
		// Example: a column declared with precision 4000 whose longest value is 37 characters gets
		// length 37. If its longest value had 300 characters it would be capped at 250. Columns
		// with precision 250 or less are reused unchanged.
		if (cm.getPrecision() > 250) // Precision above 250: size the column from its longest value instead.
		{
			// find longest string for column
			int len = 0;
			for (int h = 0;h < rl.size();h++)
			{
				Column c = rl.row(h).column(i);
				if (c != null && c.toString() != null)
				{
					int l = c.toString().length();
					if (l > len) len = l;
				}
			}
			
			if (len > 250) len = 250;
			cm2 = new ColumnMetadata(cm.getName(), cm.getType(), len, cm.getScale());
		}
		else
		{
			cm2 = cm;
		}
		return cm2;
	}
	
}
