package com.vellatra.cbinfo.datasource.interfaces;

import java.util.Properties;

/**
 * An endpoint represents a specific connection to a service that consumes and/or returns data.
 * 
 *
 */
public interface Endpoint 
{
	/**
	 * Return capabilities in a platform/technology neutral way.
	 * @return 
	 * @throws Exception
	 */
	public Properties getCapabilities() throws Exception;
	
	/**
	 * Return a new Connection to the endpoint.
	 * Depending on the capabilities of the endpoint this may return a shared connection or an independent one.
	 * @return
	 * @throws Exception
	 */
	public Connection createConnection() throws Exception;
	
	/**
	 * A unique name for the endpoint.
	 * @return
	 */
	public String getName();
	
	/**
	 * Remove the endpoint and all resources associated with it.
	 * @throws Exception
	 */
	public void remove() throws Exception;
}
