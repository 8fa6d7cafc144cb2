/*
 * Applies one module's deploy.xml. ModuleDeployer reads the deploy element, copies its version and
 * stoponerror values onto the Module, and then runs each kind of child element in a fixed order.
 * Param elements are stored as local parameters first, so the paths in every later step can be
 * expanded through replaceLocalVars. Next come makedir and deletefile, then language loading, then
 * copyfile and copydir. The file steps run only when the caller asks for file operations, and both
 * copy steps end in copyFileAndReplaceText, which skips unchanged files and copies the rest byte
 * by byte.
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.language.LanguageLoader;
import com.vellatra.cbinfo.servlet.adminservlet.AdminFileUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModuleDeployer   
{
	private static final JdafLogger logger = new JdafLogger(ModuleDeployer.class);

	/**
	 * Element and attribute names looked up in the deploy specification by the methods below.
	 */
	private final static String MUSTEXIST = "mustexist";
	private final static String FILE = "file";
	private final static String REPLACETEXT = "replacetext";
	private final static String DIR = "dir";
	private final static String MAKEDIR = "makedir";
	private final static String VERSION = "version";
	private final static String PARAM = "param";
	private final static String COPYFILE = "copyfile";
	private final static String COPYDIR = "copydir";
	private final static String DELETEFILE = "deletefile";
	private final static String DEPLOY = "deploy";
	private final static String ISEXPRESSION = "isexpression";
	private final static String NAME = "name";
	private final static String TOFILE = "tofile";
	private final static String TODIR = "todir";
	private final static String FROMFILE = "fromfile";
	private final static String FROMDIR = "fromdir";
	private final static String STOPONERROR = "stoponerror";

	/**
	 * Parsed deploy.xml given at construction; deploy throws when it is null.
	 */
	private Document deploySpec = null;
	/**
	 * Module that receives the version, the stop-on-error flag and the language resources from the
	 * specification; its name prefixes every log line.
	 */
	private Module module = null;


	/**
	 * Logs at info level with the module name in front; callers check the verbose flag themselves
	 * before calling.
	 */
	private void println(String s) throws Exception
	{
		logger.info("Module '" + module.getModuleName() + "'. " + s);
	}

	public ModuleDeployer(Module module, Document deploySpec) throws Exception
	{
		this.deploySpec = deploySpec;
		this.module = module;
	}

	/**
	 * Runs all deploy steps for the module. When doFileOperations is false, only parameters,
	 * version, stop-on-error and language are handled, and no file is created, deleted or copied.
	 * deploySpecPath is recorded as the source of each defined parameter.
	 */
	public void deploy(CBInfoParam param, DocumentCache docCache, LanguageBundle resourceBundle,
			boolean doFileOperations, String deploySpecPath) throws Exception
	{
		if (this.deploySpec == null)
		{
			throw new Exception("Deploy specification missing");
		}

		// Verbose logging is on when either jdaf.verbose or jdaf.debug is true in the global
		// parameters, not in the param argument.
		boolean verbose = GlobalRessources.getInstance().getCBInfoParam()
				.getBooleanValue("jdaf.verbose")
				|| GlobalRessources.getInstance().getCBInfoParam()
						.getBooleanValue("jdaf.debug");

		Node deployNode = XMLTools2.getNode(this.deploySpec, DEPLOY);
		Node versionNode = XMLTools2.getNode(deployNode, VERSION);
		// A missing version or stoponerror element leaves the module's current value unchanged.
		if (versionNode != null)
		{
			module.setVersion(XMLTools2.getNodeValue(versionNode));
		}
		Node stopOnErrorNode = XMLTools2.getNode(deployNode, STOPONERROR);
		if (stopOnErrorNode != null)
		{
			boolean stopOnError = StringUtil.isTrue(XMLTools2.getNodeValue(stopOnErrorNode));
			module.setStopOnError(stopOnError);
		}

		// Parameters must exist before the file steps, because every path in those steps is
		// expanded through replaceLocalVars.
		this.defineParameters(param, verbose, deploySpecPath);
		
		if (doFileOperations)
		{
			this.makeDirs(param, verbose);

			this.deleteFiles(param, verbose);
		}

		// Language loading runs between the delete and copy steps, and it also runs when file
		// operations are off.
		this.loadLanguage(param, docCache, resourceBundle);
		
		if (doFileOperations)
		{
			this.copyFiles(param, verbose);

			this.copyDir(param, verbose);
		}
	}

	/**
	 * Turns each param element, in document order, into a local default parameter in param. The
	 * element text is the value, or an empty string when absent. With isexpression true the text
	 * is first evaluated as a StringExpression against the current parameters, and the result is
	 * then expanded with replaceLocalVars.
	 */
	private void defineParameters(CBInfoParam param, boolean verbose, String deploySpecPath) throws Exception
	{
		Node deployNode = XMLTools2.getNode(this.deploySpec, DEPLOY);
		NodeList nl = XMLTools2.getNodeList(deployNode, PARAM);

		for (int i = 0; nl != null && i < nl.getLength(); i++)
		{
			Node n = nl.item(i);

			String isExprStr = XMLTools2.getAttribute(n, ISEXPRESSION);
			boolean isExpr = StringUtil.isTrue(isExprStr);
			String name = XMLTools2.getAttribute(n, NAME);
			String value = XMLTools2.getNodeValue(n);
			// Null text becomes an empty string, so the expression and expansion steps always
			// receive a string.
			if (value == null)
			{
				value = "";
			}
			if (isExpr)
			{
				StringExpression expr = new StringExpression(value);
				value = expr.evaluate(new ParamAdapter(param));
			}

			String newValue = param.replaceLocalVars(value);
			param.setLocalStringDefaultValue(name, newValue);
			// Records the deploy.xml path as the origin of the parameter.
			param.setSource(name, deploySpecPath);

			if (verbose)
			{
				// The log shows both the value before expansion and the expanded value that was
				// stored.
				this.println("Defining parameter " + name + " = " + value + " (expands to '" + newValue + "')");
			}
		}
	}

	private void loadLanguage(CBInfoParam param, DocumentCache docCache, LanguageBundle resourceBundle) throws Exception
	{
		// Delegates to LanguageLoader, which loads this module's language resources into the given
		// bundle.
		LanguageLoader loader = new LanguageLoader(param, docCache);
		loader.loadFromModule(resourceBundle, module);
	}
	
	/**
	 * Kopierer en aktuel fil.
	 * 
	 * @throws Exception
	 */
	private void copyFiles(CBInfoParam param, boolean verbose) throws Exception
	{
		// Handles each copyfile element in turn: its paths are expanded, checked for leftover
		// brackets and copied, and replacetext true sends the source through text replacement
		// first.
		Node deployNode = XMLTools2.getNode(this.deploySpec, DEPLOY);
		NodeList nl = XMLTools2.getNodeList(deployNode, COPYFILE);

		boolean debug = GlobalRessources.getInstance().getCBInfoParam()
				.getBooleanValue("jdaf.debug");

		for (int i = 0; nl != null && i < nl.getLength(); i++)
		{
			Node n = nl.item(i);

			String fromFile = XMLTools2.getAttribute(n, FROMFILE);
			String toFile = XMLTools2.getAttribute(n, TOFILE);
			boolean replaceText = StringUtil.isTrue(XMLTools2.getAttribute(n, REPLACETEXT));

			fromFile = param.replaceLocalVars(fromFile);
			toFile = param.replaceLocalVars(toFile);

			// A path that still holds both '[' and ']' after expansion counts as an unresolved
			// parameter and aborts the deployment; a path with only one of the two passes. For
			// example, '[root]/a.xml' left unexpanded fails here.
			if ((fromFile.indexOf("[") >= 0 && fromFile.indexOf("]") >= 0) || (toFile.indexOf("[") >= 0
					&& toFile.indexOf("]") >= 0))
			{
				throw new Exception("'fromfile' and 'tofile' must not contain '[' or ']'. Make sure that all parameters are resolved: fromfile="
						+ fromFile + ", tofile=" + toFile);
			}

			this.copyFileAndReplaceText(fromFile, toFile, replaceText, verbose, debug);
		}

	}  
	
	/**
	 * Kopierer en mappe og alle undermapper.
	 * 
	 * @throws Exception
	 */ 
	private void copyDir(CBInfoParam param, boolean verbose) throws Exception
	{
		// Any failure, including the checks below, is rethrown with 'Directory copy error.' before
		// the message and with the original stack trace, so the first failing copydir element
		// stops the rest.
		try
		{
			Node deployNode = XMLTools2.getNode(deploySpec, DEPLOY);
			NodeList nl = XMLTools2.getNodeList(deployNode, COPYDIR);
	
			boolean debug = GlobalRessources.getInstance().getCBInfoParam()
					.getBooleanValue("jdaf.debug");
	
			for (int i = 0; nl != null && i < nl.getLength(); i++)
			{
				Node n = nl.item(i);
	
				String fromDir = XMLTools2.getAttribute(n, FROMDIR);
				String toDir = XMLTools2.getAttribute(n, TODIR);
				boolean replaceText = StringUtil.isTrue(XMLTools2.getAttribute(n, REPLACETEXT));
				// mustexist defaults to false when the attribute is absent, so a missing
				// destination directory is then created.
				boolean mustExist = false;
				if (XMLTools2.getAttribute(n, MUSTEXIST) != null)
				{
					mustExist = StringUtil.isTrue(XMLTools2.getAttribute(n, MUSTEXIST));
				}
	
				// Both attributes are checked before expansion, since the bracket test below calls
				// indexOf on them.
				if(fromDir==null)
				{
					throw new Exception("'fromdir' attribute missing");
				}
				if(toDir==null)
				{
					throw new Exception("'todir' attribute missing");
				}
	
				fromDir = param.replaceLocalVars(fromDir);
				toDir = param.replaceLocalVars(toDir);
				
				if ((fromDir.indexOf("[") >= 0 && fromDir.indexOf("]") >= 0) || (toDir.indexOf("[") >= 0
						&& toDir.indexOf("]") >= 0))
				{
					throw new Exception("'fromdir' and 'todir' must not contain '[' or ']'. Make sure that all parameters are resolved fromdir="
							+ fromDir + ", todir=" + toDir);
				}
	
				// The source must be an existing directory. The destination may already exist only
				// as a directory; if it is absent it is created, unless mustexist is true.
				File fd = new File(fromDir);
				if (!fd.exists())
				{
					throw new Exception("Source directory '" + fromDir + "' does not exist");
				}
				if (!fd.isDirectory())
				{
					throw new Exception("Source '" + fromDir + "' must be a directory");
				}
				File td = new File(toDir);
				if (td.exists())
				{
					if (!td.isDirectory())
					{
						throw new Exception("Destination '" + toDir + "' must be a directory");
					}
				}
				else
				{
					if (mustExist)
					{
						throw new Exception("Destination directory '" + toDir + "' does not exist");
					}
					else
					{
						AdminFileUtils.mkdirs(td);
					}
				}
	
				this.copyDirectory(fd, td, replaceText, verbose, debug);
			}
		}
		catch (Exception e)
		{
			String s = "Directory copy error. " + e.getMessage();
			Exception e2 = new Exception(s);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}

	}
	
	/**
	 * Copies src into dst recursively. A directory is created at dst if absent, and each child
	 * name is copied to the same name under dst. A plain file goes through copyFileAndReplaceText,
	 * so unchanged files are skipped and replacetext applies to every file in the tree.
	 */
	private synchronized void copyDirectory(File src, File dst, boolean replaceText, boolean verbose, boolean debug) throws Exception
	{
			if (src.isDirectory())
			{
				// if directory not exists, create it
				if (!dst.exists())
				{
					dst.mkdirs();
				}
		
				// list all the directory contents
				String files[] = src.list();
		
				for (int i = 0; i < files.length; i++)
				{
					// construct the src and dest file structure
					File srcFile = new File(src, files[i]);
					File destFile = new File(dst, files[i]);
					// recursive copy
					copyDirectory(srcFile, destFile, replaceText, verbose, debug);
				}
			}
			else
			{
				copyFileAndReplaceText(src.getAbsolutePath(), dst.getAbsolutePath(), replaceText, verbose, debug);
			}

	}

	/**
	 * Copies one file unless the destination already exists with the same modification time and
	 * length and no text replacement was asked for. Because copyFile sets the destination's time
	 * to the source's, a second deployment of an unchanged 2048-byte file finds equal time and
	 * length and skips it. With replaceText the copy is always made, from a temporary file
	 * produced by the document cache.
	 */
	private void copyFileAndReplaceText(String fromFile, String toFile, boolean replaceText, boolean verbose, boolean debug) throws Exception, IOException, FileNotFoundException
	{
		String tempFile = null;
		try
		{
			File from = new File(fromFile);
			File to = new File(toFile);

			if (!from.exists() || !from.isFile())
			{
				throw new Exception("File '" + fromFile + "' does not exist");
			}
			if (to.exists()
								&& from.lastModified() == to.lastModified()
								&& from.length() == to.length()
								&& !replaceText)
			{
				if (verbose)
				{
					this.println("'" + fromFile + "' not changed. Skipping copy.");
				}
			}
			else
			{
				if (replaceText)
				{
					tempFile = GlobalRessources.getInstance().getDocumentCache().replaceTextAndCreateTempfile(from.getAbsolutePath(), null, debug);
					// When the cache returns null, the original file is copied unchanged.
					if (tempFile != null)
					{
						from = new File(tempFile);
					}
				}
				// An existing destination is deleted, and a fresh File is made for it before the
				// copy.
				if(to.exists())
				{
					to.delete();
					to = new File(toFile);
				}
				if (verbose)
				{
					this.println("Copy from '" + fromFile + "' to '" + toFile + "'");
				}
				copyFile(from, to);
			}
		}
		catch (Exception e)
		{
			// Wraps any failure in a new exception whose message starts with 'File copy error.'
			// and holds the original's toString, keeping its stack trace.
			String s = "File copy error. " + e;
			Exception e2 = new Exception(s);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		finally
		{
			// The temporary file is removed whether the copy succeeded or failed.
			if (tempFile != null)
			{
				File f = new File(tempFile);
				if (f.exists())
				{
					f.delete();
				}
			}
		}

	}

	private void deleteFiles(CBInfoParam param, boolean verbose) throws Exception
	{
		// Deletes the file named by each deletefile element after expansion. A missing file is
		// skipped silently, and the result of delete is not checked, so a failed delete does not
		// stop deployment.
		Node deployNode = XMLTools2.getNode(this.deploySpec, DEPLOY);
		NodeList nl = XMLTools2.getNodeList(deployNode, DELETEFILE);

		GlobalRessources.getInstance().getCBInfoParam()
				.getBooleanValue("jdaf.debug");

		for (int i = 0; nl != null && i < nl.getLength(); i++)
		{
			Node n = nl.item(i);

			String filename = XMLTools2.getAttribute(n, FILE);
			filename = param.replaceLocalVars(filename);
			File file = new File(filename);
			if (file.exists())
			{
				if (verbose)
				{
					this.println("Deleting '" + filename + "'");
				}
				file.delete();
			}
		}
	}

	/**
	 * Lav en mappe, lav en hvis den ikke findes
	 * 
	 * @throws Exception
	 */
	private void makeDirs(CBInfoParam param, boolean verbose) throws Exception
	{
		// Creates the directory named by each makedir element after expansion; only a positive
		// result from AdminFileUtils.mkdirs is logged as a creation.
		Node deployNode = XMLTools2.getNode(this.deploySpec, DEPLOY);
		NodeList nl = XMLTools2.getNodeList(deployNode, MAKEDIR);

		for (int i = 0; nl != null && i < nl.getLength(); i++)
		{
			Node n = nl.item(i);

			String dirName = XMLTools2.getAttribute(n, DIR);
			dirName = param.replaceLocalVars(dirName);
			int res = AdminFileUtils.mkdirs(dirName);
			if (res > 0)
			{
				if (verbose)
				{
					this.println("Creating '" + dirName + "'");
				}
			}
		}
	}

	/**
	 * Streams src to dst in 1024-byte chunks, overwriting dst, then copies src's modification time
	 * onto dst so the skip test in copyFileAndReplaceText matches on the next run. Both streams
	 * are closed in finally, even when the copy fails.
	 */
	private static synchronized void copyFile(File src, File dst) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			dst.setLastModified(src.lastModified());
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}
	}

	/**
	 * Returns the module's flag, which deploy sets from the stoponerror element; ModuleManager
	 * reads it after a failed deploy.
	 */
	public boolean isStopOnError()
	{
		return this.module.isStopOnError();
	}

}
