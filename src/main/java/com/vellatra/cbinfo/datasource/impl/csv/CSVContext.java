/*
 * Holds the settings a CSV read needs: the file name, the delimiter and the number of leading
 * lines to skip. They are taken either from the XML datasource configuration or from the input
 * parameters of a dynamic datasource. The defaults are ";" and 0.
 */
package com.vellatra.cbinfo.datasource.impl.csv;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

public class CSVContext extends StandardDatasourceContext {

    private String fileName = null;
    private String delimiter = ";";
    private int rowStartIndex = 0;

    public CSVContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        super(xmlConfig, endpoint);

        fileName = XMLTools2.getNodeValue(xmlConfig, "filename");

        // Read without any check, so this replaces the ";" default with whatever the configuration
        // gives.
        delimiter = XMLTools2.getNodeValue(xmlConfig, "delimiter");

        String tmp = XMLTools2.getNodeValue(xmlConfig, "row-start-index");

        if (!tmp.equals("")) {
            try {
                // Values below 1 are clamped, so "-3" gives 0 and "5" gives 5; non-numeric text
                // throws with the parse error attached.
                rowStartIndex = (Integer.valueOf(tmp).intValue() > 0 ? Integer.valueOf(tmp).intValue() : 0);
            } catch (NumberFormatException e) {
                throw new Exception("Error parsing row-start-index", e);
            }
        }
    }

    public CSVContext(String datasourceName, Endpoint endpoint, PCollection inputParams) throws Exception {
        super(datasourceName, endpoint);
        Row inputRow = inputParams.toRow();

        // Each setting is taken only when its column is present, so missing ones keep their
        // defaults; row-start-index is used as given, without clamping.
        if (inputRow.columnExists("filename")) {
            fileName = inputRow.column("filename").toString();
        }

        if (inputRow.columnExists("delimiter")) {
            delimiter = inputRow.column("delimiter").toString();
        }

        if (inputRow.columnExists("row-start-index")) {
            try {
                rowStartIndex = inputRow.column("row-start-index").toInt();
            } catch (NumberFormatException e) {
                throw new Exception("Error parsing inputparameter row-start-index", e);
            }
        }
    }

    public String getFilename() {
        return fileName;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }
}
