/*
 * Extends the datasource context with mapserver processing options. MapserverUtil reads them from
 * the same XML element after the base constructor has parsed everything else. The no-argument
 * constructor leaves the options null, and the XML-string getter passes whatever list is held to
 * MapserverUtil.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.util.MapserverUtil;

import java.util.Vector;

import org.w3c.dom.Node;

public class StandardMapserverDatasourceContext extends StandardDatasourceContext {

	private Vector<String> mapserverProcessingOptions = null;
	
	public StandardMapserverDatasourceContext() throws Exception{
		
	}
	
	public StandardMapserverDatasourceContext(Node xmlConfig, Endpoint endpoint) throws Exception{
		super(xmlConfig, endpoint);
		mapserverProcessingOptions = MapserverUtil.getMapserverProcessingOptions(xmlConfig);
	}
	
	
	public Vector<String> getMapserverProcessingOptions() {
		return mapserverProcessingOptions;
	}

	public String getMapserverProcessingOptionXMLString(){
		String xml = MapserverUtil.getMapserverProcessingOptionXMLString(mapserverProcessingOptions);
		return xml;
	}
	
}
