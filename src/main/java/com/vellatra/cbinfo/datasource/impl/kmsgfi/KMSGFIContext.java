/*
 * Holds the settings a GetFeatureInfo datasource reads from its XML configuration: a row of WMS
 * default parameters and four XPath strings from the outputmapping section. The constructor fills
 * both from the config once, and the getters only return them afterwards. getInputRowMetadata
 * defines the column layout that both this class and KMSGFIFactory use to build parameter rows.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgfi;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Node;

/**
 * Implements a Context that will hold data which are needed be the commands and
 * the connection.
 * 
 */
public class KMSGFIContext extends StandardDatasourceContext {

    private Row              defaultValues    = null;
    /**
     * Static and built once on first use, so every context row and endpoint row shares one column
     * layout; that layout's order is the order of parameters in the query string KMSGFIConnection
     * builds.
     */
    private static RowMetadata inputRowMetadata = null;

    /**
     * Defaults used when the config has no outputmapping node.
     */
    private String rowXpath         = "FIELDS";
    private String columnXpath      = "FIELD";
    private String columnNameXpath  = "@name";
    private String columnValueXpath = "@value";

    public KMSGFIContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        super(xmlConfig, endpoint);
        // Starts from a new row of the shared layout; only the five wms columns below are set
        // here.
        defaultValues = getInputRowMetadata().createRow();

        // setup basic values.

        String queryLayers = XMLTools2.getNodeValue(xmlConfig, "wms/query_layers");
        String layers = XMLTools2.getNodeValue(xmlConfig, "wms/layers");
        String srs = XMLTools2.getNodeValue(xmlConfig, "wms/srs");
        String featureCount = XMLTools2.getNodeValue(xmlConfig, "wms/feature_count");
        String infoFormat = XMLTools2.getNodeValue(xmlConfig, "wms/info_format");

        setValue(defaultValues, "query_layers", queryLayers);
        setValue(defaultValues, "layers", layers);
        setValue(defaultValues, "srs", srs);
        setValue(defaultValues, "feature_count", featureCount);
        setValue(defaultValues, "info_format", infoFormat);
        
        Node outputMapping = XMLTools2.getNode(xmlConfig, "outputmapping");
        // When outputmapping exists, all four XPaths are read from it, replacing every default,
        // not just the ones it supplies.
        if (outputMapping!=null) {
        	rowXpath = XMLTools2.getNodeValue(outputMapping, "rowxpath");
        	columnXpath = XMLTools2.getNodeValue(outputMapping, "columnxpath");
        	columnNameXpath = XMLTools2.getNodeValue(outputMapping, "columnnamexpath");
        	columnValueXpath = XMLTools2.getNodeValue(outputMapping, "columnvaluexpath");
        }
    }

    public Row getDefaultValues() {
        return defaultValues;
    }

    public static RowMetadata getInputRowMetadata() {
        if (inputRowMetadata == null) {
            RowMetadata rm = new RowMetadata(0);

            rm = new RowMetadata(0);
            rm.add(new ColumnMetadata("request", 5));
            rm.add(new ColumnMetadata("version", 5));
            rm.add(new ColumnMetadata("servicename", 5));
            rm.add(new ColumnMetadata("login", 5));
            rm.add(new ColumnMetadata("password", 5));

            rm.add(new ColumnMetadata("srs", 5));
            rm.add(new ColumnMetadata("query_layers", 5));
            rm.add(new ColumnMetadata("layers", 5));
            rm.add(new ColumnMetadata("feature_count", 3));
            rm.add(new ColumnMetadata("info_format", 5));
            rm.add(new ColumnMetadata("width", 3));
            rm.add(new ColumnMetadata("height", 3));
            rm.add(new ColumnMetadata("bbox", 5));
            rm.add(new ColumnMetadata("x", 3));
            rm.add(new ColumnMetadata("y", 3));

            inputRowMetadata = rm;
        }

        return inputRowMetadata;
    }

    private void setValue(Row r, String name, String value) {
        // Null or empty config values are skipped, so an empty wms/srs, for example, leaves the
        // srs column as the new row had it instead of setting it to an empty string.
        if (value != null && value.length() > 0) {
            r.column(name).set(value);
        }
    }
    
    public String getColumnNameXpath() {
		return columnNameXpath;
	}
    
    public String getColumnValueXpath() {
		return columnValueXpath;
	}
    
    public String getColumnXpath() {
		return columnXpath;
	}
    
    public String getRowXpath() {
		return rowXpath;
	}

}
