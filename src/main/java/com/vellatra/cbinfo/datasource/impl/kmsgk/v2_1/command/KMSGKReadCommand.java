/*
 * Supplies the name "read" and a fixed description for this data source's command; remove does
 * nothing.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.command;

import com.vellatra.cbinfo.datasource.interfaces.Command;

public class KMSGKReadCommand implements Command
{
	public KMSGKReadCommand() {}

	public String getName()
	{
		return "read";
	}

	public String getDescription()
	{
		return "GeoKey v2.1 fra Kort og Matrikelstyrelsens WMS";
	}

	public void remove() throws Exception
	{
	}
}
