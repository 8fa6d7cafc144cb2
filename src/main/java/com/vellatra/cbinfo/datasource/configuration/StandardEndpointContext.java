/*
 * Abstract base for endpoints that reads a name attribute, a debug flag and categories from an XML
 * node in set(). The configuration constructor only calls set, so set can also be used to reload
 * an existing instance. Datasource contexts built with one of these endpoints copy its categories
 * into their own.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Properties;

import org.w3c.dom.Node;

public abstract class StandardEndpointContext implements Endpoint
{
	
	private static final String CATEGORIES = "categories";
	private static final String DEBUG = "debug";
	
	private String name=null;
	private boolean debug = false;
	/**
	 * Starts empty and is not filled from the XML here.
	 */
	private Properties capabilities = new Properties();
	private Categories categories=null;
	
	public StandardEndpointContext()
	{
	}
	
	public StandardEndpointContext(Node config)
	 throws Exception
	{
		set(config);
	}
	
	public void set(Node config)
		throws Exception
	{
		
		name = XMLTools2.getNodeValue(config, "@name");
		// The debug flag changes only when a debug element is present; otherwise the current value
		// is kept.
		if(XMLTools2.getNodeValue(config, DEBUG)!=null)
			debug=StringUtil.isTrue(XMLTools2.getNodeValue(config, DEBUG));
	
		Node catNode = XMLTools2.getNode(config, CATEGORIES );
		// A missing categories element yields empty categories, so getCategories returns a
		// non-null value after set.
		categories = catNode==null ? new Categories() : new Categories(catNode);
	}
		
	
	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}
	
	public Categories getCategories() 
	{
		return categories;
	}

	public void setCategories(Categories categories) 
	{
		this.categories = categories;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public Properties getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(Properties capabilities) {
		this.capabilities = capabilities;
	}

	
}
