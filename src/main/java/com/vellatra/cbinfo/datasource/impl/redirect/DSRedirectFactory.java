/*
 * Builds the parts of a redirect datasource from XML: the DSRedirectContext, an endpoint named
 * Redirect, and the command set. createCommands reads the input datasources from an already built
 * context, so createContext must run first and its result must be passed in.
 */
package com.vellatra.cbinfo.datasource.impl.redirect;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.redirect.command.RedirectCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSRedirectFactory implements XmlFactory {
    private static final String REDIRECTTO = "redirectto";
    private static final String NAME = "name";
    private static final String COMMAND = "command";
    private static final String REDIRECT = "Redirect";

    public void remove() throws Exception {
    }

    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        DSRedirectContext context = new DSRedirectContext(xmlConfig);
        return context;
    }

    public Endpoint createEndpoint(Node xmlConfig) throws Exception {
        DSRedirectEndpoint endpoint = new DSRedirectEndpoint();
        endpoint.set(xmlConfig);
        endpoint.setName(REDIRECT);
        return endpoint;
    }

    public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
        // Keyed by command name, so a later put replaces an earlier command of the same name.
        HashMap commands = new HashMap();

        DSRedirectContext dsContext = (DSRedirectContext) context;
        Vector<DSRedirectContext.InputDatasource> list = dsContext.getInputDatasources();

        // Each command of each input datasource becomes a redirect to the command with the same
        // name; when two inputs share a command name, the later input wins.
        for (DSRedirectContext.InputDatasource ids : list) {
            Datasource ds = ids.getDatasource();
            for (Command c : ds.getCommands()) {
                RedirectCommand cmd = new RedirectCommand(c.getName(), c.getName());
                commands.put(c.getName(), cmd);
            }
        }

        // Explicit command elements are added second and so override the defaults: with an input
        // command "query" and a command element with name "query" and redirectto "select", only
        // the redirect to "select" remains.
        if (xmlConfig != null) {
            NodeList cmdNL = XMLTools2.getNodeList(xmlConfig, COMMAND);
            for (int i = 0; cmdNL != null && i < cmdNL.getLength(); i++) {
                Node n = cmdNL.item(i);
                String name = XMLTools2.getAttribute(n, NAME);
                String redirectTo = XMLTools2.getAttribute(n, REDIRECTTO);
                RedirectCommand c = new RedirectCommand(name, redirectTo);

                commands.put(c.getName(), c);
            }
        }

        // Array order follows HashMap iteration, not configuration order.
        Command[] cmd = new Command[commands.size()];
        Iterator iter = commands.values().iterator();
        int i = 0;
        while (iter.hasNext()) {
            cmd[i++] = (Command) iter.next();
        }
        return cmd;
    }
}
