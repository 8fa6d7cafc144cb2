/*
 * Registry of ProcessManager instances keyed by name, shared through one lazily created instance.
 * Names are trimmed and lower-cased on both register and lookup, so " Main " and "main" are the
 * same key. Registering under a name already in use tears down the old manager first.
 */
package com.vellatra.cbinfo.dataprocess.configuration;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds a collection of processmanagers.
 */
public class ProcessManagerCollection
{
	private HashMap processManagers = new HashMap();
	private static ProcessManagerCollection instance = null;

	//--------------------------------------------------------------------------------------------------------
	public static synchronized ProcessManagerCollection getInstance()
	{
		if (instance == null)
			instance = new ProcessManagerCollection();

		return instance;
	}
	//--------------------------------------------------------------------------------------------------------
	public synchronized void registerProcessManager(String name, ProcessManager pm) throws Exception
	{
		ProcessManager old ;
		if (processManagers == null)
			processManagers = new HashMap();

		// A null name throws NullPointerException here; only getProcessManager checks for null
		// explicitly.
		name = name.trim().toLowerCase();

		if (processManagers.get(name)!= null)
		{
			old = (ProcessManager)processManagers.get(name);
			old.remove();// remove the old processmanager before replacing it.
		}

		processManagers.put(name, pm);
	}
	//--------------------------------------------------------------------------------------------------------
	public synchronized ProcessManager getProcessManager(String name) throws Exception
	{
		if (name == null || name.equals(""))
			throw new Exception("Processmanager name missing");

		if (processManagers == null)
			return null;

		name = name.trim().toLowerCase();
		return (ProcessManager) processManagers.get(name);
	}
	//--------------------------------------------------------------------------------------------------------
	public synchronized void remove() throws Exception
	{
		ProcessManager pm;
		
		// After remove the map is null, and lookups return null until the next registration
		// creates a new map.
		if (processManagers == null)
			return;

		Iterator iter = processManagers.keySet().iterator();
		while(iter.hasNext())
		{
			String name = (String)iter.next();
			// The keys are already normalized, so this lookup finds each stored manager.
			pm = getProcessManager(name);
			if (pm != null)
				pm.remove();
		}
		
		processManagers.clear();
		processManagers = null;
	}
}
