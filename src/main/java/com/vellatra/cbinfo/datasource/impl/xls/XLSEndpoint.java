/*
 * Stores the directory that Excel file names are resolved against and creates connections bound to
 * it. Each createConnection call returns a new XLSConnection that refers back to this endpoint.
 * The directory is therefore read when a path is built, not copied into the connection.
 */
package com.vellatra.cbinfo.datasource.impl.xls;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;

public class XLSEndpoint extends StandardEndpointContext implements Endpoint
{

	private String directory = null;


	//************************************************************************************************************************************************************
	// Constructors
	//************************************************************************************************************************************************************


	public XLSEndpoint(String dir)
	{
		directory = dir;
	}


	//************************************************************************************************************************************************************
	// Endpoint Implementation
	//************************************************************************************************************************************************************


	public Connection createConnection() throws Exception
	{
		return new XLSConnection(this);
	}


	public void remove() throws Exception
	{
		// After remove, any connection still bound to this endpoint sees a null directory when it
		// builds a path.
		directory = null;
	}


	//************************************************************************************************************************************************************
	// Public Methods
	//************************************************************************************************************************************************************


	public String getDirectory()
	{
		return directory;
	}
}
