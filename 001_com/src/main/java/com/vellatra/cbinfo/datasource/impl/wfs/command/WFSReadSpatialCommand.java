/*
 * Reads features through the shared GML helper, so a context filename or the endpoint's request
 * encoding decides the source. It then parses the GML and renames the geometry column, and
 * createIterator wraps the result.
 */
package com.vellatra.cbinfo.datasource.impl.wfs.command;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.cbinfo.datasource.impl.wfs.WFSContext;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

public class WFSReadSpatialCommand extends WFSGetFeatureCommand{

	public WFSReadSpatialCommand(Properties parameters){
		super("read-spatial", parameters);
    }

	public Object execute(final WFSContext context, final Row input) throws Exception{
		String gml = requestGML(context, input);
		GMLParser parser = new GMLParser();
		RowList result = parser.getRowList(gml);
		if(result != null){
			renameGeometryColumn(result, context);
		}

		return result;
	}
}
