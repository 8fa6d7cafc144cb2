/*
 * Fetches GML for the command, saves it to a temporary file and converts it with ogr2ogr. It
 * returns the tool's return code as a single column, and createIterator always throws.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;

public class WFSExtractCommand extends WFSGetFeatureCommand
{
	
	public WFSExtractCommand(Properties parameters) throws Exception
	{
		super("extract", parameters);    
	}
 
	public Object execute(WFSContext context, Row input) throws Exception
	{
		String gml = requestGML(context, input);

		// The file is created before the try, so if creation fails there is nothing to delete.
		// Once the file exists, the finally block removes it after ogr2ogr has run or after any
		// step has thrown.
		File fGml = File.createTempFile("wfsdownload", ".gml");
		try
		{
		
			// Parsing into a DOM before writing means malformed GML throws here, before ogr2ogr is
			// started.
			Document doc = com.vellatra.cbinfo.util.XMLTools2.createDomDocument(gml);
			XMLTools2.writeDOMtoFile(doc,fGml.getAbsolutePath());
			
			Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
			
			Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
			// Combines the columns Ogr2ogrUtil expects with the caller's values, so source_name,
			// dest_format and dest_name can be read and set on one row.
			Row inputRow = Row.compose(extra, input.toRow());
	    		inputRow.column("source_name").set(fGml.getAbsolutePath());
	    		
    			String ext = "";
	    		String destFormat =	inputRow.column("dest_format").toString();
	    		// The format is compared with its double quotes included, so a quoted "ESRI
	    		// Shapefile" gives .shp. Any unmatched value leaves the extension empty.
	    		if (destFormat.equalsIgnoreCase("\"ESRI Shapefile\"") ) ext = ".shp";
	    		else if (destFormat.equalsIgnoreCase("\"MapInfo File\"") ) ext = ".tab";
	    		else if (destFormat.equalsIgnoreCase("\"GML\"") ) ext = ".gml";

				// dest_name is treated as a directory. With "/out", datasource "My Layer" and the
				// quoted MapInfo format, the result is /out/My_Layer.tab.
				String name = inputRow.column("dest_name") + File.separator 
									+ StringUtil.replaceAllIgnoreCase(context.getDatasourceName(), " ", "_") 
									+ ext;
				
			inputRow.column("dest_name").set(name);
			// The bounding-box columns are nulled so the caller's values for them are not passed
			// to the ogr2ogr run.
			inputRow.column("min_x_wc").setNull();
			inputRow.column("min_y_wc").setNull();
			inputRow.column("max_x_wc").setNull();
			inputRow.column("max_y_wc").setNull();
				
			int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
			Column result = new Column(new ColumnMetadata("returncode", 3));
			result.set(rc);

			return result;
		} 
		finally
		{
	           if (fGml != null && fGml.exists()) fGml.delete();
		}

}
	
	public Iterator createIterator(WFSContext context, Row input) throws Exception
	{
		throw new Exception("Command '" + getName() + "' can not create iterators.");
	}
}
