/*
 * Builds the parts of a raster datasource from its XML configuration. createEndpoint reads the
 * directory from the <dir> child and rejects it when missing or blank. createContext pairs the
 * configuration with that endpoint in a RASTERContext. createCommands always returns a one-element
 * array holding a new RASTERMapserverConStrCommand, so "mapfile-datasource" is the only command
 * this datasource offers.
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

	public void remove() throws Exception {
	}

	public Command[] createCommands(Node xmlConfig, Object context) throws Exception {
          RASTERMapserverConStrCommand mapservConStr = new RASTERMapserverConStrCommand();
          Command c[] = new Command[1];
          c[0] = mapservConStr;
          return c;
	}

	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
          RASTERContext con = new RASTERContext(xmlConfig, endpoint);
		return con;
	}

	public Endpoint createEndpoint(Node xmlConfig) throws Exception {
          // A missing <dir> element and a present but empty one fail with different messages, so
          // configuration errors can be told apart.
          Node n = XMLTools2.getNode(xmlConfig, DIR);
		if (n == null)
			throw new Exception("<" + DIR + "> element missing in raster endpoint");
		
		String dir = XMLTools2.getNodeValue(n);
		if (dir == null) throw new Exception("<" + DIR + "> element is empty in raster endpoint");
		
		// Line breaks become spaces before trimming, so a value wrapped in the XML, such as "\n
		// /data/raster \n", ends up as "/data/raster"; a value of only whitespace becomes "" and
		// is rejected below.
		dir = StringUtil.replaceAll(dir, "\n", " ");
		dir = StringUtil.replaceAll(dir, "\r", " ");
		dir = dir.trim();
		if (dir.equals("")) throw new Exception("<" + DIR + "> element is empty in raster endpoint");
		
		RASTEREndpoint endpoint = new RASTEREndpoint(dir);
		// The whole configuration node goes to the set method inherited from
		// StandardEndpointContext, not just the directory.
		endpoint.set(xmlConfig);
		return endpoint;
	}
  
}
