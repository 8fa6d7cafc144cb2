/*
 * Adds mapserver processing options to the datasource configuration, reading them from the same
 * XML element after the base constructor has parsed it. The options can be returned as stored or
 * turned back into an XML string through MapserverUtil.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;

import java.util.Vector;

import org.w3c.dom.Node;

public class StandardMapserverDatasourceContext extends StandardDatasourceContext
		
{
	
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private Vector mapserverProcessingOptions = null;

	public StandardMapserverDatasourceContext() throws Exception
	{
	}
	
	public StandardMapserverDatasourceContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		super(xmlConfig, endpoint);
		mapserverProcessingOptions = MapserverUtil.getMapserverProcessingOptions(xmlConfig);
	}

	
	public Vector getMapserverProcessingOptions() 
	{
		return mapserverProcessingOptions;
	}
	
	public String getMapserverProcessingOptionXMLString()
	{
		String xml = MapserverUtil.getMapserverProcessingOptionXMLString(this.mapserverProcessingOptions);
		return xml;
	}

}
