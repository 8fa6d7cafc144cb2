/*
 * Holds modules in two views kept in step: a map keyed by lower-cased name for lookup, and a
 * vector in registration order for iteration. registerModule, removeModule and removeAll update
 * both views together.
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Modules
{
	private static final JdafLogger logger = new JdafLogger(Modules.class);

	private HashMap modules = new HashMap();
	private Vector<Module> modulesVec = new Vector<Module>();

	public Modules()
	{
	}

	public void registerModule(Module module) throws Exception
	{
		String moduleName = module.getModuleName().toLowerCase();

		if (modules.containsKey(moduleName))
		{
			Module old = (Module) modules.get(moduleName);

			// XOR: a redefinition where exactly one of the two modules is standard is logged as a
			// notice; one where both or neither are standard is logged as an error.
			if (old.isStandard() ^ module.isStandard())
				logger.notice("The module '" + module.getModuleName()
						+ "' is already defined. It will be redefined.");
			else
				logger.error("The module '" + module.getModuleName()
						+ "' is already defined. It will be redefined.");

			// Removes the old module from the map and that same object from the vector, so the
			// replacement is appended at the end; the old module's remove is not called.
			modulesVec.remove(modules.remove(moduleName));
		}

		modules.put(moduleName, module);
		modulesVec.add(module);
	}

	public Module getModule(String moduleName)
	{
		// Names are matched case-insensitively, because keys are stored lower-cased.
		moduleName = moduleName.toLowerCase();
		if (modules == null)
			return null;

		return (Module) modules.get(moduleName);
	}

	public Vector<Module> getModules()
	{
		return modulesVec;
	}

	public void removeModule(String moduleName) throws Exception
	{
		moduleName = moduleName.toLowerCase();

		Module module = getModule(moduleName);

		if (module != null)
		{
			module.remove();
			modules.remove(moduleName);

			for (int i = 0; i < modulesVec.size(); i++)
			{
				// Only the first vector entry with a matching name is removed, after the module's
				// own remove has run.
				if (moduleName.equalsIgnoreCase(modulesVec.get(i).getModuleName()))
				{
					modulesVec.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Calls remove on every module, then empties and nulls both collections; ModuleManager drops
	 * this instance afterwards and builds a new one on the next registration.
	 */
	public void removeAll() throws Exception
	{
		if (modules != null)
		{
			Iterator iterator = modules.values().iterator();

			while (iterator.hasNext())
			{
				((Module) iterator.next()).remove();
			}

			modules.clear();
			modules = null;

			modulesVec.clear();
			modulesVec = null;
		}
	}
}
