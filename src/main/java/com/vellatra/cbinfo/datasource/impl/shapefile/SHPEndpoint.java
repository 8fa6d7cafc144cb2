package com.vellatra.cbinfo.datasource.impl.shapefile;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

/**
 * this class represents a endpoint.
 *
 */
public class SHPEndpoint extends StandardEndpointContext implements Endpoint
{

	/** the directory. */
	private String directory = null;

	
	/**
	 * the constructor.
	 * 
	 * @param directory the directory
	 */
	public SHPEndpoint(String directory)
	{
		// The directory is used by every connection this endpoint creates.
		this.directory = directory;
	}

	
	/**
	 * remove the directory.
	 */
	public void remove() throws Exception
	{
		// Only connections created after this get a null directory.
		directory = null;
	}

	
	/**
	 * create a new connection.
	 */
	public Connection createConnection() throws Exception
	{
		return new SHPConnection(this);
	}

	
	/**
	 * return the directory.
	 * 
	 * @return
	 *        the directory.
	 */
	public String getDirectory()
	{
		return directory;
	}
}
