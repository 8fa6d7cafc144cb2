/*
 * Name-to-ProcessType map used while loading processes. Names are compared exactly, with no
 * trimming or case folding, and registering a name twice throws.
 */
package com.vellatra.cbinfo.dataprocess.configuration;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds a collection of processtypes. The processtypes are stored by their names.
 */
public class ProcessTypes
{
	private HashMap processTypes = new HashMap();

	public void registerProcessType(String processTypeName, ProcessType processType) throws Exception
	{
		if (processTypes.containsKey(processTypeName))
			throw new Exception("Processtype '" + processTypeName + "' already exists");

		processTypes.put(processTypeName, processType);
	}

	public ProcessType getProcessType(String processTypeName)
	{
		if (processTypes == null)
			return null;

		return (ProcessType) processTypes.get(processTypeName);
	}

	public void removeProcessType(String processTypeName) throws Exception
	{
		// An unknown name does nothing.
		ProcessType processType = getProcessType(processTypeName);
		if (processType != null)
		{
			processType.remove();
			processTypes.remove(processTypeName);
		}
	}

	public void remove() throws Exception
	{
		if (processTypes != null)
		{
			// Each type's factory is torn down before the map is dropped. Afterwards
			// getProcessType returns null for every name.
			Iterator iterator = processTypes.values().iterator();
			while(iterator.hasNext())
			{
				ProcessType processType = (ProcessType)iterator.next();
				processType.remove();
			}
			processTypes.clear();
			processTypes = null;
		}
	}
}
