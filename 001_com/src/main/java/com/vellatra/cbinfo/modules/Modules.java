/*
 * Holds registered modules both in a map keyed by lower-case name, for case-insensitive lookup,
 * and in a vector that keeps registration order for iteration. registerModule replaces an existing
 * entry of the same name and moves it to the end of the order. remove calls remove on every module
 * and then nulls both collections, so the object must not be used afterwards.
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Modules
{
  private HashMap modules = new HashMap();
  private Vector modulesVec = new Vector();
  
  /**
   * Register a module into the modulemanager.
   */
  public void registerModule(Module module) throws Exception
  {
  	// The replaced module is taken out of the vector through the object the map returns, and the
  	// new one is appended; registering A, B and then a again gives the order B, a.
  	String moduleName = module.getModuleName().toLowerCase();
  	if (modules.containsKey(moduleName))
  	{
  		logger.warn("The module '"+module.getModuleName()+"' is already defined. It will be redefined.");
  		modulesVec.remove(modules.remove(moduleName));
  	}
  	modules.put(moduleName, module);
  	modulesVec.add(module);
  }

  public Module getModule(String moduleName)
  {
  	moduleName = moduleName.toLowerCase();
  	if (modules==null) return null;
    return (Module)modules.get(moduleName);
  }

  public Vector getModules()
  {
    return modulesVec;
  }

  /**
   * Calls remove on the module, then drops it from both collections; the vector match compares
   * names ignoring case and stops at the first hit.
   */
  public void removeModule(String moduleName) throws Exception
  {
  	moduleName = moduleName.toLowerCase();
  	Module module = this.getModule(moduleName);
  	if (module!=null)
  	{
  		module.remove();
  		modules.remove(moduleName);
	  	for (int i=0;i<this.modulesVec.size();i++)
	  	{
	  		if (moduleName.equalsIgnoreCase(((Module)this.modulesVec.get(i)).getModuleName()))
	  		{
	  			this.modulesVec.remove(i);
	  			break;
	  		}
	  	}  		
  	}
  }
  
  public void remove() throws Exception
  {
    if (this.modules!=null)
    {
      Iterator iterator = this.modules.values().iterator();
      while(iterator.hasNext())
      {
        Module m = (Module)iterator.next();
        m.remove();
      }
      this.modules.clear();
      this.modules = null;  
      this.modulesVec.clear();
      this.modulesVec = null;  
    }
  }

	private static final JdafLogger logger = new JdafLogger(Modules.class);
  
}
