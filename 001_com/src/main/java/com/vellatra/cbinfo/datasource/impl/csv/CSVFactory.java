/*
 * Builds the parts of a CSV datasource in two ways. From a file name, the endpoint takes the
 * file's directory and base name. From an XML configuration, the directory comes from a <dir>
 * element and the name from a name attribute. Both ways offer a single command, CSVReadCommand,
 * and create a CSVContext holding the file settings.
 */
package com.vellatra.cbinfo.datasource.impl.csv;

import com.vellatra.cbinfo.datasource.impl.csv.command.CSVReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;

import org.w3c.dom.Node;

/**
 * Datasource factory for CSV files.
 */
public class CSVFactory implements XmlFactory, DynamicDatasourceFactory {

    public Command[] createCommands() throws Exception {
        return new Command[] { new CSVReadCommand() };
    }
    
    public Object createContext(String datasourceName, Endpoint endpoint, PCollection inputParams) throws Exception {
        return new CSVContext(datasourceName, endpoint, inputParams);
    }

    /**
     * Splits fileName with FileNames into its directory and its name without extension; the
     * extension itself is not stored on the endpoint.
     */
    public Endpoint createEndpoint(String fileName) throws Exception {
        String dir = FileNames.getPath(fileName);
        String name = FileNames.getNameWithoutExtension(fileName);
        CSVEndpoint endpoint = new CSVEndpoint(dir, name);
        return endpoint;
    }
    
    public void remove() throws Exception {
        
    }

    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        return new CSVContext(xmlConfig, endpoint);
    }

    public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
        Command[] cmd = { new CSVReadCommand() };
        return cmd;
    }

    /**
     * Line breaks inside <dir> become spaces and the ends are trimmed, so a value written as "\n
     * /data/csv\n" yields "/data/csv". A missing, null or blank value throws.
     */
    public Endpoint createEndpoint(Node xmlConfig) throws Exception {
        Node n = XMLTools2.getNode(xmlConfig, "dir");
        String name = XMLTools2.getAttribute(xmlConfig, "name");
        if (n == null) {
            throw new Exception("<dir> element missing in CSV endpoint, " + name);
        }
        String dir = XMLTools2.getNodeValue(n);
        if (dir == null) {
            throw new Exception("<dir> element is empty in CSV endpoint" + name);
        }
        dir = StringUtil.replaceAll(dir, "\n", " ");
        dir = StringUtil.replaceAll(dir, "\r", " ");
        dir = dir.trim();
        if (dir.equals("")) {
            throw new Exception("<dir> element is empty in CSV endpoint" + name);
        }

        return new CSVEndpoint(dir, name);
    }

}
