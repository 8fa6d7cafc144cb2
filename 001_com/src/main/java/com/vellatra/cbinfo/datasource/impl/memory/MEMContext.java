/*
 * Builds the context for one in-memory datasource and registers its table with the endpoint. The
 * XML constructor prefers a file: the "filename" value, resolved against the endpoint's directory,
 * loads name.xml if it exists, otherwise name.properties, and fails if neither exists. Without a
 * filename, an inline "table" node is read instead. When a table was built, it is stored under the
 * datasource name, and its geometry column fills in a geometry column the configuration left
 * empty.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;

import java.io.File;

import org.w3c.dom.Node;

public class MEMContext extends StandardDatasourceContext {

    private static final String PROPERTIES = ".properties";
    private static final String XML        = ".xml";

    private String              filename   = null;

    public MEMContext(Node xmlConfig, Endpoint endpoint) throws Exception
    {
        super(xmlConfig, endpoint);

        MEMEndpoint e = (MEMEndpoint)endpoint;
        filename = XMLTools2.getNodeValue( xmlConfig, "filename");
        Node tableNode = XMLTools2.getNode( xmlConfig, "table");
        RowListTable rlt = null;
        // An empty filename counts as absent, so the inline "table" node is used instead.
        if (filename != null && !filename.equals("")) {
            filename = FileNames.getAbsFilename(e.getDir(), filename);
            File f = new File(filename + ".xml");
            // The .xml file wins when both the .xml and the .properties file exist.
            if (f.exists()) {
	              rlt = new XmlFileTable(GlobalRessources.getInstance().getDocumentCache(), filename + ".xml");
            } else {
                f = new File(filename + PROPERTIES);
                if (!f.exists())
                    throw new Exception("File '" + filename + "' .xml/.properties does not exist");
                rlt = new PropertyFileTable(filename + PROPERTIES);
            }
        }
        else if (tableNode != null) {
            rlt = new XmlFileTable(tableNode);
        }

        // With neither a filename nor a table node, nothing is registered and the context only
        // carries its base configuration.
        if (rlt != null) {
            e.addRowListTable(getDatasourceName(), rlt);
            // A geometry column set explicitly in the configuration is kept; the table's own
            // column is only a fallback.
            if (getGeometryColumn() == null || getGeometryColumn().equals("")) {
                setGeometryColumn(rlt.getGeoColumn());
            }
        }
    }

    public MEMContext(String datasourceName, Endpoint endpoint) throws Exception
    {
        super(datasourceName, endpoint);
    }

    /**
     * Registers the given table under tableName as it is, without touching the geometry column.
     */
    public MEMContext(String tableName, RowListTable table, Endpoint endpoint) throws Exception
    {
        super(tableName);
        MEMEndpoint e = (MEMEndpoint)endpoint;
        e.addRowListTable(tableName, table);
    }

    /**
     * A null filename leaves the context unregistered; otherwise the XML file is loaded through
     * the shared document cache and registered under the datasource name.
     */
    public MEMContext(String datasourceName, String filename, Endpoint endpoint) throws Exception
    {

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

    public MEMContext() throws Exception
    {}
}
