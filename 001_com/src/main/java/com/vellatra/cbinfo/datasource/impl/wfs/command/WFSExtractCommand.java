/*
 * Fetches GML through the shared request helper and writes it to a temporary file. It then hands
 * that file to an ogr2ogr conversion driven by the input row. The tool's return code comes back in
 * a single column, and the temporary file is deleted afterwards.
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

public class WFSExtractCommand extends WFSGetFeatureCommand{
	
    public WFSExtractCommand(Properties parameters) throws Exception{
        super("extract", parameters);
    }

	public Object execute(final WFSContext context, final Row input) throws Exception{
		final String gml = requestGML(context, input);
		File fGml = File.createTempFile("wfsdownload", ".gml");
		try{
			Document doc = XMLTools2.createDomDocument(gml);
			XMLTools2.writeDOMtoFile(doc, fGml.getAbsolutePath());

			Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
			Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
			// Composes a row shaped by the tool's input metadata with the caller's row, then
			// points source_name at the temporary file.
			Row inputRow = Row.compose(extra, input.toRow());
			inputRow.column("source_name").set(fGml.getAbsolutePath());

			String ext = "";
			String destFormat = inputRow.column("dest_format").toString();
			// Format values include their quotes, so "\"ESRI Shapefile\"" maps to .shp. Any other
			// format leaves the extension empty.
			if(destFormat.equalsIgnoreCase("\"ESRI Shapefile\""))
				ext = ".shp";
			else if(destFormat.equalsIgnoreCase("\"MapInfo File\""))
				ext = ".tab";
			else if(destFormat.equalsIgnoreCase("\"GML\""))
				ext = ".gml";

			// dest_name is used as a directory. For example, out plus datasource "Road Net" in
			// shapefile format gives out/Road_Net.shp, with the platform's separator.
			String name = inputRow.column("dest_name")+File.separator+StringUtil.replaceAll(context.getDatasourceName(), " ", "_")+ext;
			inputRow.column("dest_name").set(name);
			
			inputRow.column("min_x_wc").setNull();
			inputRow.column("min_y_wc").setNull();
			inputRow.column("max_x_wc").setNull();
			inputRow.column("max_y_wc").setNull();

			int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
			
			Column result = new Column(new ColumnMetadata("returncode", 3));
			result.set(rc);
			return result;
		}finally{
			if(fGml != null && fGml.exists()){
				fGml.delete();
				fGml = null;
			}
		}
	}

	/**
	 * Overrides the inherited iterator path, which would otherwise call execute and cast its
	 * Column result to a RowList.
	 */
	public Iterator createIterator(WFSContext context, Row inputRow) throws Exception {
		throw new Exception("Command '"+getName()+"' can not create iterators.");
	}
}
