/*
 * Builds the parts of an Excel datasource: an endpoint that holds the workbook directory, a
 * context, and the command list. Endpoints and contexts come either from an XML configuration node
 * or from a plain file name plus input parameters. Both command methods return the same array of
 * one XLSReadCommand, so "read" is the only operation this factory offers.
 */
package com.vellatra.cbinfo.datasource.impl.xls;

import com.vellatra.cbinfo.datasource.impl.xls.command.XLSReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;

import org.w3c.dom.Node;

public class XLSFactory implements XmlFactory, DynamicDatasourceFactory {
	public Command[] createCommands(Node xmlConfig, Object context)
			throws Exception {
		return new Command[] { new XLSReadCommand() }; 
	}

	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		return new XLSContext(xmlConfig,endpoint);
	}

	/**
	 * Requires a <dir> child with a non-blank value and throws in each failing case, adding the
	 * endpoint's name attribute to the message.
	 */
	public Endpoint createEndpoint(Node xmlConfig) throws Exception {
		Node dirNode = XMLTools2.getNode(xmlConfig, "dir");
		String name = XMLTools2.getAttribute(xmlConfig, "name");
		if( dirNode==null )
			throw new Exception("<dir> element missing in Excel endpoint, "+name);
		String dir = XMLTools2.getNodeValue(dirNode);
		if( dir==null )
			throw new Exception("<dir> element is empty in Excel endpoint"+name);
		// Line breaks become spaces before trimming, so a value written over several XML lines
		// still forms one path: "\n  /data/xls\n" becomes "   /data/xls " and then "/data/xls".
		dir=StringUtil.replaceAllIgnoreCase(dir,"\n"," ");
		dir=StringUtil.replaceAllIgnoreCase(dir,"\r"," ");
		
		dir=dir.trim();
		if( dir.equals("") )
			throw new Exception("<dir> element is empty in Excel endpoint"+name);
		
		XLSEndpoint endpoint = new XLSEndpoint(dir);
		// The endpoint also gets the whole configuration node, not just the directory.
		endpoint.set(xmlConfig);
		return endpoint; 
	}

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory#createEndpoint(java.lang.String)
	 */
	public Endpoint createEndpoint(String fileName) throws Exception {
		// The file's path becomes the endpoint directory and its name without extension becomes
		// the endpoint name, so the read command can locate the workbook from these two parts.
		String dir=FileNames.getPath(fileName);
		String name=FileNames.getNameWithoutExtension(fileName);
		XLSEndpoint endpoint = new XLSEndpoint(dir);
		endpoint.setName(name);
		return endpoint;  
	}

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory#createCommands()
	 */
	public Command[] createCommands() throws Exception {
		return new Command[] { new XLSReadCommand() }; 
	}

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory#createContext(java.lang.String, com.vellatra.cbinfo.datasource.interfaces.Endpoint, com.vellatra.jdaf.pcollection.PCollection)
	 */
	public Object createContext(String datasourceName, Endpoint endpoint,
			PCollection inputParams) throws Exception {
		return new XLSContext(datasourceName, endpoint, inputParams);
	}

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory#remove()
	 */
	public void remove() throws Exception {
		// Nothing to do here		
	}
}
