/*
 * Runs ogr2ogr on this context's shapefile. The input is composed with a fresh row of the
 * utility's input columns, and source_name is set to the full .shp path. The tool's return code
 * comes back in a Column named returncode.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

public class SHPExtractCommand  extends SHPCommand
{

	
	public SHPExtractCommand() throws Exception
	{
		super("extract");
	}
	

		

	public  Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
	
		Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
		Row inputRow = Row.compose(extra, input.toRow());
		// getFullPath yields the base name, so the .shp suffix is added here.
		inputRow.column("source_name").set(connection.getFullPath(context.getFilename()) + ".shp");
		
		int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
		
		Column result = new Column(new ColumnMetadata("returncode", 3));
		result.set(rc);
		return result;
	}
	
}
