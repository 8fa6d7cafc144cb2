package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.util.XMLTools2;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Node;

/** Class used by Stream
 *
 * The context contains the current status for a given and prepared operation.
 * If something is wrong with the context an exeption is thrown.
 * The context is usually instantiated on the client side. If the context is created
 * as part of an action-tag, it is given its values through the context-tag.
 * Otherwise the values can be hardcoded when creating the context.
 */
public class STREAMContext extends StandardDatasourceContext {
    private static final String GEOMETRYCOLUMN = "geometrycolumn";
    private static final String FILENAME = "filename";

    private String filename = null;
    private StreamInterface fileTable = null;
    private Properties columnRenames = null;

    /** Constructor used for hardcodede values. */
    public STREAMContext(String filename, Endpoint endpoint) throws Exception{
        // Without a non-empty filename no file table is created, and setCloseAfterWrite then has
        // nothing to call.
        super(endpoint);
        if ((filename != null) && !filename.equals("")) {
            STREAMEndpoint streamEndpoint = (STREAMEndpoint)endpoint;
            // Relative names are resolved against the endpoint directory. The canonical path is
            // what the file table uses.
            this.filename = FileNames.getAbsFilename(streamEndpoint.getDir(), filename);
            File f = new File(this.filename);
            fileTable = new CsvFileTable(f.getCanonicalPath());
        }
    }

    /** Constructor used for values given by the xml configuration.
     *
     */
    public STREAMContext(Node xmlConfig, Endpoint endpoint)throws Exception {
        super(xmlConfig, endpoint);
        STREAMEndpoint streamEndpoint = (STREAMEndpoint)endpoint;

        Node fileNameNode = XMLTools2.getNode(xmlConfig, FILENAME);
        if(fileNameNode!=null) {
            filename = XMLTools2.getNodeValue(fileNameNode, ".");
            // Optional attribute naming the geometry column as it appears in the file.
            fileGeometryColumn = XMLTools2.getAttribute(fileNameNode, GEOMETRYCOLUMN);
        }
        // When the file's geometry column differs from the context's, ignoring case, a rename from
        // the file name to the context name is recorded.
        if(fileGeometryColumn!=null && getGeometryColumn()!=null && !getGeometryColumn().equalsIgnoreCase(fileGeometryColumn)) {
            columnRenames = new Properties();
            columnRenames.put(fileGeometryColumn, getGeometryColumn());
        }

        if ((filename != null) && !filename.equals("")) {
            filename = FileNames.getAbsFilename(streamEndpoint.getDir(), filename);
            File f = new File(filename);
            fileTable = new CsvFileTable(f.getCanonicalPath());
        }
    }

    public void setCloseAfterWrite(boolean closeAfterWrite) {
        fileTable.setCloseAfterWrite(closeAfterWrite);
    }

    public StreamInterface getFileTable() {
        return fileTable;
    }

    public String getFilename() {
        return filename;
    }

    private String fileGeometryColumn = null;
    public Properties getColumnRenames() {
        return columnRenames;
    }

    public void setColumnRenames(Properties columnRenames) {
        this.columnRenames = columnRenames;
    }

    public String getFileGeometryColumn() {
        return fileGeometryColumn;
    }

    public void setFileGeometryColumn(String fileGeometryColumn) {
        this.fileGeometryColumn = fileGeometryColumn;
    }

}
