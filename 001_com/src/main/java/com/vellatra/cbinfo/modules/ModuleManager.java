/*
 * Keeps the process-wide set of modules and deploys them. getInstance lazily creates one shared
 * ModuleManager. load replaces the registered modules with those listed under a configuration node
 * and records the given version, which needsReload compares with a cache version. deployModules
 * walks the modules in registration order, finds each module's deploy.xml under its root directory
 * and hands it to a ModuleDeployer. Failures are counted rather than stopping the run, unless the
 * module asks to stop on error. Every method that touches the module set is synchronized on the
 * instance.
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModuleManager   
{
	private static final JdafLogger logger = new JdafLogger(ModuleManager.class);

	private final static String MODULES = "modules";
	private final static String MODULE = "module";
	private final static String DEPLOY = "deploy";
	private final static String LANGUAGEFILE = "languagefile";
	private final static String PERMISSIONLEVEL = "permissionlevel";
	private final static String DIR = "dir";
	private final static String NAME = "name";

	private Modules modules = new Modules();
	/**
	 * Version of the configuration last loaded; -1 means nothing is loaded, and it stays -1 after
	 * a failed load.
	 */
	private long version = -1; 

	private static ModuleManager instance = null;
	
	/**
	 * Number of modules that failed in the last deployModules run; reset at the start of each run.
	 */
	private long errorCount = 0;
	
	/**
	 * Logs only when jdaf.verbose is set as a local boolean.
	 */
	private void println(String s) throws Exception
	{
		if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose"))
		{
			logger.info(s);
		}
	}
	
	private void printlnError(String s) throws Exception
	{
		logger.error(s);
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls get the same object.
	 */
	public static synchronized ModuleManager getInstance() throws Exception
	{
		if (instance == null)
		{
			instance = new ModuleManager();
		}
		return instance;
	}

	/**
	 * True whenever the loaded version differs from cacheVersion, including after remove or a
	 * failed load, when version is -1.
	 */
	public boolean needsReload(long cacheVersion)
	{
		return this.version!=cacheVersion;
	}
  
	/**
	 * Discards all current modules before reading new ones, so no module from an earlier
	 * configuration survives a reload. Empty permissionlevel or languagefile attributes are stored
	 * as null. The version is set only after every module is registered; any failure is rethrown
	 * with 'Error loading module definitions.' and leaves version at -1.
	 */
	public synchronized void load( Node config, long version ) throws Exception
	{
		try
		{
			this.remove();
	
			Node modulesNode = XMLTools2.getNode(config, MODULES);
			
			NodeList moduleNL = XMLTools2.getNodeList(modulesNode, MODULE);
			for (int i = 0; moduleNL != null && i < moduleNL.getLength(); i++)
			{
				Node n = moduleNL.item(i);
				
				String name = XMLTools2.getAttribute(n, NAME);
				String dir = XMLTools2.getAttribute(n, DIR);
				String permissionLevel = XMLTools2.getAttribute(n, PERMISSIONLEVEL);
				String languagefile = XMLTools2.getAttribute(n, LANGUAGEFILE);
								
				// Hvis tom tekst så laver vi det om til null
				permissionLevel = permissionLevel!=null && !permissionLevel.equals("")?permissionLevel:null;
				languagefile = languagefile!=null && !languagefile.equals("")?languagefile:null;
				
				Module module = new Module(name, dir, permissionLevel, languagefile);

				this.println("Loading CBkort module '" + name + "'");
	
				this.registerModule(module);
			}
		
			this.version = version;

		}
		catch (Exception e)
		{
			throw new Exception("Error loading module definitions. " + e.getMessage(), e);
		}
	}

	/**
	 * Clears the module set and sets modules to null; registerModule creates a new set on the next
	 * registration. Errors from Modules.remove are logged, not thrown.
	 */
	public synchronized void remove()
	{
		version = -1;
		try
		{
			if (modules!=null)
			{
				modules.remove();
				modules = null;
			}
		}
		catch (Exception e)
		{
			// Fejlen logges, men kastes ikke videre
			logger.error(e);
		}
	}
	
	/**
	 * Lookup is case-insensitive through Modules; an unknown name, or a manager with no module
	 * set, throws instead of returning null.
	 */
	public synchronized Module getModule( String moduleName ) throws Exception
	{
		if (modules!=null)
		{
			Module module = modules.getModule(moduleName);
			if (module!=null)
			{
				return module;
			}
		}
		throw new Exception("Module '"+moduleName+"' missing");
	}
	
	public synchronized boolean moduleExist( String moduleName ) throws Exception
	{
		if (modules!=null)
		{
			Module module = modules.getModule(moduleName);
			if (module!=null)
			{
				return true;
			}
		}
		return false;
	}
	
	public synchronized void registerModule(Module module) throws Exception
	{
		if (modules==null)
		{
			modules = new Modules();	
		}
		modules.registerModule(module);
	}
  
	/**
	 * Returns the live registration-order vector, or null after remove.
	 */
	public synchronized Vector getModules()
	{
		if (modules!=null)
		{
			return modules.getModules();
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	public synchronized void deployModules( DocumentCache docCache, CBInfoParam param, LanguageBundle resourceBundle, boolean doFileOperations ) throws Exception
	{
    // A missing root directory sets status rootdir_error without counting as an error, and a root
    // without deploy.xml is only logged. When a deploy fails, the module gets status deploy_error
    // and the message as its load error, errorCount grows, and the loop goes on to the next
    // module.
    if (modules!=null)
    {
      Vector v = modules.getModules();
      this.errorCount = 0;
      String modulesFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.modules");
      boolean modulesFileExist = new File(modulesFile).exists();
      for (int i=0;v!=null && i<v.size();i++)
      {
    	  Module m = (Module)v.get(i);
    	  ModuleDeployer deployer = null;
    	  try
    	  {
		    	GlobalRessources.Timer timer = new GlobalRessources.Timer();
		    	String rootDir = FileNames.getAbsModuleFilename(param, m.getRootDir());
		    	if (!new File(rootDir).exists())
		    	{
		    		m.setStatus("rootdir_error");
		    	}
		    	else
		    	{
			    	String deploySpecFile = rootDir+"/deploy.xml";
			    	Document doc = docCache.getDocument(deploySpecFile);
			    	if (doc==null)
			    	{
			    		logger.info("No deployment descriptor for module '"+m.getModuleName()+"'"); 
			    	}
			    	else
			    	{
							logger.info("Deploying module '"+m.getModuleName()+"'");
			    	  deployer = new ModuleDeployer(m, doc);
			    	  deployer.deploy(param, docCache, resourceBundle, doFileOperations, deploySpecFile);
			  			// When the cbinfo.modules file exists, the document cache records a
			  			// dependency between it and this deploy.xml.
			  			if (modulesFileExist)
			  			{
			  				GlobalRessources.getInstance().getDocumentCache().addDependencyTo(modulesFile, deploySpecFile);
			  			}
			    	}
		    	}
		    	// Load time is recorded per module only when no exception occurred.
		    	GlobalRessources.getInstance().addLoadTime("modules", "deploy", "module "+m.getModuleName(), timer.elapsedInSeconds());
    	  }
    	  catch (Exception e)
    	  {
    	    // Behandler fejl her.
    	    // Medmindre stoponerror er true stopper vi ikke p.gr.a. fejl i deploy, men vi skriver fejlen.
    	  	if (m!=null)
    	  	{
    	  		String s = "Error deploying module '"+m.getModuleName()+"': " + e.getMessage();
    	    	this.printlnError(s);
    	    	
    	    	m.setStatus("deploy_error");
    	    	m.setLoadError(s);
    	    	
    				this.errorCount++;    	    	    	
    	  		
    		  	ServerLog.logError(this, "Deploy Modules", s, null, e);
      	    // deployer stays null when the failure happens before it is built, for example while
      	    // reading deploy.xml, so stop-on-error cannot apply then; otherwise the failure is
      	    // rethrown with its stack trace.
      	    if (deployer!=null && deployer.isStopOnError())
      	    {
      	      Exception e2 = new Exception(s);
      	      e2.setStackTrace(e.getStackTrace());
      	      throw e2;
      	    }
    	  	}
    	  }
      }
    }
	}

	public long getErrorCount()
	{
		return this.errorCount;
	}


}
