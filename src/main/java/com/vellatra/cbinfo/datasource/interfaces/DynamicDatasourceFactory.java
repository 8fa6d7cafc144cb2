package com.vellatra.cbinfo.datasource.interfaces;

import com.vellatra.jdaf.pcollection.PCollection;

/**
 * Create a datasource based on run time information.
 * 
 *
 */
public interface DynamicDatasourceFactory 
{
	public Endpoint createEndpoint(String params) throws Exception;
	public Command[] createCommands() throws Exception;
	/**
	 * The context needs an Endpoint, so createEndpoint has to run before createContext.
	 */
	public Object createContext(String clientID, Endpoint endPoint, PCollection params) throws Exception;
}
