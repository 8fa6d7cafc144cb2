/*
 * Builds the raster datasource's pieces from its XML configuration. createEndpoint validates and
 * cleans the <dir> value, then hands the whole configuration to the new endpoint. createContext
 * pairs that configuration with an endpoint, and createCommands returns a fresh one-command array
 * on every call. remove does nothing.
 */
package com.vellatra.cbinfo.datasource.impl.raster;

import com.vellatra.cbinfo.datasource.impl.raster.command.RASTERMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

public class RASTERFactory implements XmlFactory {
    private static final String DIR = "dir";

    @Override
    public Command[] createCommands(final Node xmlConfig, final Object context) throws Exception {
        final RASTERMapserverConStrCommand mapservConStr = new RASTERMapserverConStrCommand();
        final Command[] c = { mapservConStr };

        return c;
    }

    @Override
    public Object createContext(final Node xmlConfig, final Endpoint endpoint) throws Exception {
        final RASTERContext raster = new RASTERContext(xmlConfig, endpoint);
        return raster;
    }

    @Override
    public Endpoint createEndpoint(final Node xmlConfig) throws Exception {
        // A missing <dir> node and a node without a value fail with separate messages, before any
        // cleanup is done.
        Node n = XMLTools2.getNode(xmlConfig, DIR);
        if (n == null) {
            throw new Exception("<dir> element missing in raster endpoint");
        }
        String dir = XMLTools2.getNodeValue(n);
        if (dir == null) {
            throw new Exception("<dir> element is empty in raster endpoint");
        }
        // Line breaks become spaces before trimming, so "\n  /maps\r\n" ends as "/maps". A value
        // of only whitespace and line breaks trims to "" and is rejected below.
        dir = StringUtil.replaceAllIgnoreCase(dir, "\n", " ");
        dir = StringUtil.replaceAllIgnoreCase(dir, "\r", " ");

        dir = dir.trim();
        if (dir.equals("")) {
            throw new Exception("<dir> element is empty in raster endpoint");
        } else {
            final RASTEREndpoint endpoint = new RASTEREndpoint(dir);
            // The endpoint receives the full configuration, not just the directory.
            endpoint.set(xmlConfig);
            return endpoint;
        }
    }

    @Override
    public void remove() throws Exception {
    }

}
