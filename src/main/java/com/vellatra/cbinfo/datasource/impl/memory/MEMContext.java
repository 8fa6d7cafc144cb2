/*
 * Configures an in-memory datasource and registers its table with a MEMEndpoint under the
 * datasource name. With an XML configuration, a "filename" entry is resolved against the endpoint
 * directory and tried first as an XML file, then as a properties file. Without a filename, an
 * inline "table" element is parsed instead. An optional "outputmapping" turns the XML into rows
 * through a generic mapping parser. When no geometry column is configured, the one reported by the
 * table is used.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.ws.Document2RowListParser2;
import com.vellatra.cbinfo.datasource.impl.ws.command.WSCommand;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Node;

public class MEMContext extends StandardDatasourceContext {
	private static final String PROPERTIES = ".properties";
	private static final String XML = ".xml";

	private String filename = null;
	
	public MEMContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		super(xmlConfig, endpoint);
		// Throws ClassCastException unless the endpoint is a MEMEndpoint.
		MEMEndpoint e = (MEMEndpoint)endpoint;
		filename = XMLTools2.getNodeValue(xmlConfig, "filename");

		Node outputMapping = XMLTools2.getNode(xmlConfig, "outputmapping");
		Node tableNode = XMLTools2.getNode(xmlConfig, "table");
		RowListTable rlt = null;

		File f = null;
		
		// An empty filename counts as missing, so the inline table node is used instead.
		if (filename != null && !filename.equals("")) {
			filename = FileNames.getAbsFilename(e.getDir(), filename);

			// The extension check ignores case: "roads.XML" is used as it is, while "roads"
			// becomes "roads.xml".
			if (filename.toLowerCase().endsWith(XML)) {
				f = new File(filename);
			}
			else {
				f = new File(filename + XML);
			}
				
			// XML wins, so for "roads" the code checks "roads.xml" first and tries
			// "roads.properties" only if that file is absent.
			if (f.exists()) {
				Document2RowListParser2 parser = null;
				
				// Without an output mapping the parser stays null, and XmlFileTable then reads its
				// simple metadata/row format.
				if (outputMapping != null) {
					String rowXpath = XMLTools2.getNodeValue(outputMapping, "rowxpath/.");
					Properties columnXpaths = WSCommand.getColumnXPath(outputMapping, "columnxpath");
					RowMetadata rmOutput = WSCommand.getOutputRowMetadata(outputMapping, "columnxpath");
					parser = new Document2RowListParser2(rowXpath, columnXpaths, rmOutput);
				}
				
				// Reading through the shared document cache lets the table reload when the file's
				// cached version changes.
				rlt = new XmlFileTable(GlobalRessources.getInstance().getDocumentCache(), f.getPath(), parser);
			}
			else {
				if (filename.toLowerCase().endsWith(PROPERTIES)) {
					f = new File(filename);
				}
				else {
					f = new File(filename + PROPERTIES);
				}
					
				if (!f.exists()) {
					throw new Exception("File '" + filename + "' " + XML + "/" + PROPERTIES + " does not exist");
				}				

				rlt = new PropertyFileTable(f.getPath()); 
			}
		}
		else if (tableNode != null) {
			rlt = new XmlFileTable(tableNode);
		}
		
		// With neither a filename nor a table node, nothing is registered and the geometry column
		// is left as configured.
		if (rlt != null) {
			((MEMEndpoint)endpoint).addRowListTable(getDatasourceName(), rlt);
			
			// A geometry column given in the configuration takes precedence over the one the table
			// reports.
			if (getGeometryColumn() == null || getGeometryColumn().equals("")) {
				setGeometryColumn(rlt.getGeoColumn());
			}
		}
	}

	public MEMContext(String datasourceName, Endpoint endpoint) throws Exception {
		super(datasourceName, endpoint);
	}


	/**
	 * Registers a prebuilt table; the geometry column is not taken from it here.
	 */
	public MEMContext(String tableName, RowListTable table, Endpoint endpoint) throws Exception {
		super(tableName);
		MEMEndpoint e = (MEMEndpoint)endpoint;
		e.addRowListTable(tableName, table);
	}

	/**
	 * The filename is used as given, without directory or extension handling; a null filename
	 * registers no table.
	 */
	public MEMContext(String datasourceName, String filename, Endpoint endpoint) throws Exception {
		super(datasourceName);

		if (filename != null) {
			XmlFileTable rlt = new XmlFileTable(GlobalRessources.getInstance().getDocumentCache(), filename);
			
			if (rlt != null) {
				((MEMEndpoint)endpoint).addRowListTable(getDatasourceName(), rlt);
			
				if (getGeometryColumn() == null || getGeometryColumn().equals("")) {
					setGeometryColumn(rlt.getGeoColumn());
				}
			}
		}
	}
	
	
	public MEMContext() throws Exception {
	}
	
	
    
}
