/*
 * Name-to-process map filled by ProcessManager. Names are compared exactly and a repeated name
 * throws. remove tears down every process and drops the map.
 */
package com.vellatra.cbinfo.dataprocess.configuration;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds a collection of processes. Every process has a name which can be used for later identification.
 */
public class Processes
{
	private HashMap processes = new HashMap();

	public void registerProcess(String processName, com.vellatra.cbinfo.dataprocess.interfaces.Process process) throws Exception
	{
		// Once remove has run the map is null, so registration is silently ignored.
		if (processes == null)
			return;

		if (processes.containsKey(processName))
			throw new Exception("Process '" + processName + "' already exists");

		processes.put(processName, process);
	}

	public com.vellatra.cbinfo.dataprocess.interfaces.Process getProcess(String processName)
	{
		if (processes == null)
			return null;

		return (com.vellatra.cbinfo.dataprocess.interfaces.Process) processes.get(processName);
	}

	public void removeProcess(String processName) throws Exception
	{
		// An unknown name does nothing. A known process leaves the map only after its own remove
		// succeeds.
		com.vellatra.cbinfo.dataprocess.interfaces.Process process = getProcess(processName);
		if (process != null)
		{
			process.remove();
			processes.remove(processName);
		}
	}

	public void remove() throws Exception
	{
		if (processes != null)
		{
			Iterator iterator = processes.values().iterator();
			while(iterator.hasNext())
			{
				com.vellatra.cbinfo.dataprocess.interfaces.Process process = (com.vellatra.cbinfo.dataprocess.interfaces.Process)iterator.next();
				process.remove();
			}
			processes.clear();
			processes = null;
		}
	}
}
