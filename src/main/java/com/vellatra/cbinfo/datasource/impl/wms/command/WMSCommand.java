package com.vellatra.cbinfo.datasource.impl.wms.command;

import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Properties;

/**
 * Base of the WMS commands: a name and the URL parameters the command sends, which
 * WMSContext.buildUrl resolves against the input row.
 */
public abstract class WMSCommand implements Command
{
	private String name = null;
	private Properties parameters = null;

	public WMSCommand(String name, Properties parameters)
	{
		this.name = name;
		this.parameters = parameters == null ? new Properties() : parameters;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return null;
	}

	public void remove() throws Exception
	{
	}

	public Properties getParameters()
	{
		return parameters;
	}

	public abstract Object execute(WMSContext context, Row inputRow) throws Exception;

	/**
	 * Commands refuse iteration unless they override this.
	 */
	public Iterator createIterator(WMSContext context, Row inputRow) throws Exception
	{
		throw new Exception("Command '" + getName() + "' can not create iterators.");
	}
}
