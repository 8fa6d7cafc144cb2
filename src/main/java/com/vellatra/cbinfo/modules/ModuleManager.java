/*
 * Keeps one process-wide registry of modules read from a configuration node, and deploys those
 * modules. load first clears the registry through remove. It then builds a Module from each module
 * element's name, dir, permission level, language file and standard flag, and registers it. The
 * version is stored only after every element has been registered. deployModules numbers the
 * modules in registration order and sorts them so that the base skin comes first, ordinary modules
 * next and other skin modules last. It then runs each module's deploy.xml through a
 * ModuleDeployer, counting failures rather than stopping unless the deployer asks to stop on
 * error.
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.xml.DocumentCache;
import com.tormeria.lib.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModuleManager
{
	private static final JdafLogger logger = new JdafLogger(ModuleManager.class);
	/**
	 * Element and attribute names read from the configuration node; the "standard" attribute is
	 * read by its literal name in load.
	 */
	private final static String MODULES = "modules";
	private final static String MODULE = "module";
	private final static String DEPLOY = "deploy";
	private final static String LANGUAGEFILE = "languagefile";
	private final static String PERMISSIONLEVEL = "permissionlevel";
	private final static String DIR = "dir";
	private final static String NAME = "name";

	/**
	 * Set to null by remove and recreated lazily by registerModule, so every reader checks it for
	 * null first.
	 */
	private Modules modules = new Modules();

	/**
	 * Version of the last configuration that loaded completely; -1 before any load and after
	 * remove or a failed load.
	 */
	private long version = -1;

	private static ModuleManager instance = null;
	/**
	 * Both counters are reset at the start of each deployModules call; deprecatedCount is only
	 * raised from outside through incrementDeprecatedCount.
	 */
	private int errorCount = 0;
	private int deprecatedCount = 0;

	/**
	 * Synchronized, so concurrent first calls still create a single shared manager.
	 */
	public static synchronized ModuleManager getInstance() throws Exception
	{
		if (instance == null)
			instance = new ModuleManager();

		return instance;
	}

	/**
	 * Plain inequality test: with version 7 loaded, a cache version of 8 gives true and 7 gives
	 * false.
	 */
	public boolean needsReload(long cacheVersion)
	{
		return this.version != cacheVersion;
	}

	public synchronized void load(Node config, long version) throws Exception
	{
		try
		{
			// Clears everything and sets the version to -1 before parsing, so the first
			// registerModule below starts a fresh Modules.
			remove();

			// all configuration below is exclusive module configuration
			Node modulesNode = XMLTools2.getNode(config, MODULES);
			NodeList moduleNL = XMLTools2.getNodeList(modulesNode, MODULE);

			// A missing node list skips the loop; the registry then stays null and getModules
			// returns null, yet the version is still recorded.
			for (int i = 0; moduleNL != null && i < moduleNL.getLength(); i++)
			{
				Node n = moduleNL.item(i);

				String name = XMLTools2.getAttribute(n, NAME);
				String dir = XMLTools2.getAttribute(n, DIR);
				String permissionLevel = XMLTools2.getAttribute(n, PERMISSIONLEVEL);
				String standard = XMLTools2.getAttribute(n, "standard");

				String languagefile = XMLTools2.getAttribute(n, LANGUAGEFILE);

				// A missing or blank level becomes "public", so validation always receives a
				// non-empty value.
				if (permissionLevel == null || permissionLevel.trim().isEmpty())
					permissionLevel = "public";

				// validate permission level according to security standards set up
				PermissionUtil.validatePermissionLevel(permissionLevel);

				// An empty attribute is normalised to null, so Module sees a single "no language
				// file" value.
				languagefile = languagefile != null && !languagefile.equals("") ? languagefile : null;

				Module module = new Module(name, dir, permissionLevel, languagefile);
				// The standard flag decides whether a later duplicate name is logged as a notice
				// or as an error in Modules.registerModule.
				if (StringUtil.isTrue(standard))
					module.setStandard();

				logger.ifverbose("Loading SpatialMap module '" + name + "'");

				registerModule(module);

			}

			// Reached only when every element registered, so any exception above leaves the
			// version at -1 and needsReload true.
			this.version = version;
		}
		catch (Exception e)
		{
			// Wraps every failure with a common prefix and keeps the original as the cause.
			throw new Exception("Error loading module definitions. " + e.getMessage(), e);
		}
	}

	public synchronized void remove()
	{
		this.version = -1;

		try
		{
			// Modules.removeAll calls remove on each module; any exception is logged and not
			// rethrown, and the version is already reset.
			if (modules != null)
			{
				modules.removeAll();
				modules = null;
			}
		}
		catch (Exception e)
		{
			logger.error(e);
		}
	}

	public synchronized Module getModule(String moduleName) throws Exception
	{
		if (modules != null)
		{
			Module module = modules.getModule(moduleName);
			if (module != null)
				return module;
		}

		// Unlike moduleExists, a missing module is an exception here; lookups ignore case because
		// Modules lower-cases names.
		throw new Exception("Module '" + moduleName + "' missing");
	}

	public synchronized boolean moduleExist(String moduleName) throws Exception
	{
		return moduleExists(moduleName);
	}

	public synchronized boolean moduleExists(String moduleName) throws Exception
	{
		if (modules != null)
		{
			Module module = modules.getModule(moduleName);
			if (module != null)
				return true;
		}

		return false;
	}

	/**
	 * Recreates the registry if remove has dropped it; a name that already exists replaces the
	 * earlier module.
	 */
	public synchronized void registerModule(Module module) throws Exception
	{
		if (modules == null)
			this.modules = new Modules();

		this.modules.registerModule(module);
	}

	public synchronized Vector<Module> getModules()
	{
		// Returns the vector that Modules itself holds, so callers see and share the registry's
		// current ordering.
		if (modules != null)
			return modules.getModules();
		else
			return null;
	}

	public synchronized void deployModules(DocumentCache docCache, CBInfoParam param,
			LanguageBundle resourceBundle, boolean doFileOperations) throws Exception
	{
		if (modules != null)
		{
			Vector<Module> v = modules.getModules();

			for (int i = 0; v != null && i < v.size(); i++)
			{
				// The sequence records registration position and is the comparator's tie-breaker
				// within one class.
				v.get(i).setSequence(i);
			}

			this.errorCount = 0;
			this.deprecatedCount = 0;
			// Path of the modules file; the deploy.xml dependencies below are recorded only if
			// this file exists.
			String modulesFile = GlobalRessources.getInstance().getCBInfoParam()
					.getLocalStringValue("cbinfo.modules");

			// Sorts the shared vector in place, so getModules afterwards returns modules in deploy
			// order.
			sortModules(v);

			boolean modulesFileExist = new File(modulesFile).exists();

			// deploy modules according to hierarchy
			for (int i = 0; v != null && i < v.size(); i++)
			{
				Module m = v.get(i);

				ModuleDeployer deployer = null;

				try
				{
					GlobalRessources.Timer timer = new GlobalRessources.Timer();

					String rootDir = FileNames.getAbsModuleFilename(param, m.getRootDir());

					// A missing root directory marks the module rootdir_error and counts it as an
					// error, but the loop goes on.
					if (!new File(rootDir).exists())
					{
						String s = "Error deploying module '" + m.getModuleName() + "' ('" + m.getRootDir()
								+ "'): root directory '" + rootDir + "' does not exist";
						m.setStatus("rootdir_error");
						m.setLoadError(s);

						logger.error(s);
						this.errorCount++;
					}
					else
					{
						logger.info("Deploying module '" + m.getModuleName() + "' ('" + m.getRootDir() + "')");

						String deploySpecFile = rootDir + "/deploy.xml";
						Document doc = docCache.getDocument(deploySpecFile);

						// A module without deploy.xml is skipped with a notice and is not counted
						// as an error.
						if (doc == null)
						{
							logger.notice("No deployment descriptor for module '" + m.getModuleName() + "' ('"
									+ m.getRootDir() + "')");
						}
						else
						{

							deployer = new ModuleDeployer(m, doc);
							deployer.deploy(param, docCache, resourceBundle, doFileOperations, deploySpecFile);

							if (modulesFileExist)
							{
								// Registers each deploy.xml as a dependency of the modules file in
								// the global document cache.
								GlobalRessources.getInstance().getDocumentCache()
										.addDependencyTo(modulesFile, deploySpecFile);
							}
						}
					}

					// Load time is recorded for deployed, skipped and missing-root modules, but
					// not when an exception was thrown.
					GlobalRessources.getInstance().addLoadTime("modules", "deploy", "module " + m.getModuleName(),
							timer.elapsedInSeconds());
				}
				catch (Exception e)
				{
					if (m != null)
					{
						String s = "Error deploying module '" + m.getModuleName() + "' ('" + m.getRootDir() + "'): "
								+ e.getMessage() + StringUtils.stackTraceToString(e);

						logger.error(s);
						m.setStatus("deploy_error");
						m.setLoadError(s);
						this.errorCount++;

						ServerLog.logError(this, "Deploy Modules", s, null, e);

						// Rethrows only if a deployer was built and asks to stop; failures before
						// that point, such as reading deploy.xml, never end the loop.
						if (deployer != null && deployer.isStopOnError())
							throw e;
					}
				}

			}
		}
	}

	private void sortModules(Vector<Module> v)
	{
		Collections.sort(v, new ModuleClassCompare());
	}

	public int getModuleCount()
	{
		return modules.getModules().size();
	}

	public int getErrorCount()
	{
		return this.errorCount;
	}

	public void incrementDeprecatedCount()
	{
		this.deprecatedCount++;
	}

	public int getDeprecatedCount()
	{
		return this.deprecatedCount;
	}

	/**
	 * Orders first by moduleClass, then by registration sequence. For example, roots "x/skins/y",
	 * "mymod" and "standard/skins/base" sort as base (0), mymod (1), x/skins/y (2).
	 */
	protected class ModuleClassCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Module m1 = (Module) o1;
			Module m2 = (Module) o2;

			int aClass = moduleClass(m1.getRootDir());
			int bClass = moduleClass(m2.getRootDir());

			if (aClass == bClass)
				return m1.getSequence() - m2.getSequence();

			return (aClass - bClass);
		}
	}

	/**
	 * Comparison ignores case, so "Standard/Skins/Base" gives 0. The slash before "skins" is
	 * required: "skins/foo" gives 1, while "a/skins/foo" gives 2.
	 */
	protected static int moduleClass(String rootdir)
	{
		rootdir = rootdir.toLowerCase();
		if (rootdir.equals("standard/skins/base"))
			return 0;
		else if (rootdir.indexOf("/skins/") >= 0)
			return 2;
		else
			return 1;
	}

}
