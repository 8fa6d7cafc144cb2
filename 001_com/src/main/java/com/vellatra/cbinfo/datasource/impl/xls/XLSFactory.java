/*
 * Builds the Excel datasource pieces: an endpoint holding a directory, a per-call context, and a
 * single read command. There are two routes, one driven by an XML configuration node and one by a
 * plain file name plus input parameters. Both produce the same XLSEndpoint, XLSContext and
 * XLSReadCommand types. The endpoint later creates connections, and those resolve the context's
 * file name against the endpoint directory.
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

public class XLSFactory implements XmlFactory, DynamicDatasourceFactory
{

	//************************************************************************************************************************************************************
	// XmlFactory Implementation
	//************************************************************************************************************************************************************


	public Command[] createCommands(Node xmlConfig, Object context) throws Exception
	{
		// Only reading is offered, so the command array always holds exactly one element, whatever
		// the configuration contains.
		return new Command[] { new XLSReadCommand() };
	}


	public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		return new XLSContext(xmlConfig, endpoint);
	}


	public Endpoint createEndpoint(Node xmlConfig) throws Exception
	{
		// The name attribute is read only so that the error messages can say which endpoint is
		// misconfigured.
		Node n = XMLTools2.getNode(xmlConfig, "dir");
		String name = XMLTools2.getAttribute(xmlConfig, "name");
		if (n == null)
		{
			throw new Exception("<dir> element missing in Excel endpoint, " + name);
		}
		String dir = XMLTools2.getNodeValue(n);
		if (dir == null)
		{
			throw new Exception("<dir> element is empty in Excel endpoint" + name);
		}
		// Line breaks inside the element become spaces before trimming, so a path written over
		// several lines still ends up as one line. A value made only of whitespace trims to "" and
		// is rejected below.
		dir = StringUtil.replaceAll(dir, "\n", " ");
		dir = StringUtil.replaceAll(dir, "\r", " ");
		dir = dir.trim();
		if(dir.equals("")) throw new Exception("<dir> element is empty in Excel endpoint" + name);
		XLSEndpoint endpoint = new XLSEndpoint(dir);
		endpoint.set(xmlConfig);
		return endpoint;
	}

	// ..
	// DynamicDatasourceFactory Implementation
	// ..
	
	public Endpoint createEndpoint(String fileName) throws Exception
	{
		// The directory part of the given file becomes the endpoint directory, and its base name
		// without extension becomes the endpoint name.
		String dir = FileNames.getPath(fileName);
		String name = FileNames.getNameWithoutExtension(fileName);
		XLSEndpoint endpoint = new XLSEndpoint(dir);
		endpoint.setName(name);
		return endpoint;
	}
	
	public Command [] createCommands() throws Exception
	{
		return new Command [] { new XLSReadCommand() };
	}


	public Object createContext(String datasourceName, Endpoint endpoint, PCollection inputParams) throws Exception
	{
		return new XLSContext(datasourceName, endpoint, inputParams);
		
	}
	
		
	
	//************************************************************************************************************************************************************
	// Factory Implementation
	//************************************************************************************************************************************************************


	public void remove() throws Exception
	{

	}

}
