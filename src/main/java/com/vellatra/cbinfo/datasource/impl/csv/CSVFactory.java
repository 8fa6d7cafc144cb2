/*
 * Builds the parts of a CSV/txt datasource: endpoints, contexts and the command set, either from
 * an XML config node or from a plain file name with input parameters. Both command factories
 * return just one read command, so reading is the only operation offered. The XML endpoint path
 * checks the <dir> element in three steps (missing, null, blank) before it creates the endpoint
 * and then hands it the whole node.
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
 * Factory class for creating datasources that read from CSV/txt.
 */
public class CSVFactory implements XmlFactory, DynamicDatasourceFactory {
    @Override
    public Command[] createCommands() throws Exception {
        return new Command[] { new CSVReadCommand() };
    }

    @Override
    public Object createContext(String datasourceName, Endpoint endpoint, PCollection inputParams) throws Exception {
        return new CSVContext(datasourceName, endpoint, inputParams);
    }

    /**
     * The endpoint is built from the path part of the file name and the name without its
     * extension.
     */
    @Override
    public Endpoint createEndpoint(String fileName) throws Exception {
        String dir = FileNames.getPath(fileName);
        String name = FileNames.getNameWithoutExtension(fileName);
        CSVEndpoint endpoint = new CSVEndpoint(dir, name);
        return endpoint;
    }

    /**
     * The factory keeps no state, so there is nothing to release here.
     */
    @Override
    public void remove() throws Exception {
    }

    @Override
    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        return new CSVContext(xmlConfig, endpoint);
    }

    /**
     * The config node and context are ignored, giving the same single read command as the
     * no-argument variant.
     */
    @Override
    public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
        Command[] cmd = { new CSVReadCommand() };
        return cmd;
    }

    @Override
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
        // Line breaks become spaces before trimming, so a value like "\n  /data/csv\n" ends as
        // "/data/csv", and a whitespace-only value fails the empty check below.
        dir = StringUtil.replaceAllIgnoreCase(dir, "\n", " ");
        dir = StringUtil.replaceAllIgnoreCase(dir, "\r", " ");
        dir = dir.trim();
        if (dir.equals("")) {
            throw new Exception("<dir> element is empty in CSV endpoint" + name);
        }
        CSVEndpoint endpoint = new CSVEndpoint(dir, name);
        // The full node reaches the endpoint only after the directory has passed validation.
        endpoint.set(xmlConfig);
        return endpoint;
    }
}
