/*
 * Supplies query rows from a named datasource. The constructor reads the datasource name, the
 * command and the mustexist flag from an XML element. Each getIterator call looks up the
 * datasource in the given DatasourceManager, opens a fresh connection and returns an iterator
 * bound to it. The returned IteratorWrapper holds that connection, so closing the iterator also
 * closes the connection. Once remove has run, whether called directly or from finalize, every
 * later getIterator call throws.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

/**
 * This class describes a given input query (from a datasource). The query is displayed to the user by using a presentation and the result is
 * returned to the specified output name (PCollection).
 */
public class DatasourceInput extends Input
{
	//--------------------------------------------------------------------------------------------------------
	private String datasourceName = null;
	private String commandName = null;
	private Connection connection = null;
	private boolean datasourceMustExist = true;
	private boolean isRemoved = false;

	//--------------------------------------------------------------------------------------------------------
	public DatasourceInput(Node xmlConfig) throws Exception
	{
		datasourceName = XMLTools2.getAttribute(xmlConfig, "name");
		commandName = XMLTools2.getAttribute(xmlConfig, "command");
		// The flag stays true unless StringUtil.isFalse accepts the mustexist attribute value, so
		// a datasource is required by default.
		datasourceMustExist = !StringUtil.isFalse(XMLTools2.getAttribute(xmlConfig, "mustexist"));

		if (commandName == null || commandName.trim().equals(""))
			commandName = "read-spatial";
	}
	//--------------------------------------------------------------------------------------------------------
	protected void finalize() throws Throwable
	{
		try
		{
			remove();
		}
		finally
		{
			super.finalize();
		}
	}
	//--------------------------------------------------------------------------------------------------------
	public Iterator getIterator(Row input, DatasourceManager dm) throws Exception
	{
		try
		{
			if (isRemoved)
				throw new Exception("Target element is removed");

			Iterator iter;
			Datasource ds = null;
			try
			{
				ds = dm.getDatasource(datasourceName);
			}
			catch(Exception e)
			{
				// A failed lookup is accepted only when mustexist was false. This return leaves
				// before any connection exists, so there is nothing to close.
				if (!datasourceMustExist)
				{
					// optional datasource: use an in-memory iterator instead
					iter = new MEMSpatialIterator(null,"shape_wkt", true);
					return iter;
				}
				throw e;
			}

			Command command = ds.getCommand(commandName);
			Object context = ds.getContext();
			Connection con = ds.getEndpoint().createConnection();

			try
			{
				iter = con.createIterator(command, context, input);
				// On success the wrapper takes over the connection. A result that is not a
				// SpatialIterator throws ClassCastException, which the catch below handles like
				// any other failure, closing the connection.
				return new IteratorWrapper(con, (SpatialIterator)iter);
			}
			catch(Exception e)
			{
				// Close errors are discarded so that the original creation failure is the one
				// reported.
				try
				{
					con.close();
				}
				catch(Exception ignore)
				{
				}
				throw e;
			}
		}
		catch(Exception e)
		{
			// Every failure, including the removed check above, is rethrown with the datasource
			// and command names in the message. The original is kept as the cause and its stack
			// trace is copied.
			Exception newE = new Exception("Error reading datasource '" + datasourceName + "' using command '" + commandName + "'. " + e, e );
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
		
	}
	//--------------------------------------------------------------------------------------------------------
	public void remove() throws Exception
	{
		isRemoved = true;
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
		datasourceName = null;
		commandName = null;
	}
	//--------------------------------------------------------------------------------------------------------
}
