package com.vellatra.cbinfo.language;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.PropertyFileTable;
import com.vellatra.cbinfo.datasource.impl.memory.XmlPropertyFileTable;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;

/**
 * Loads language texts from files and adds them to a LanguageBundle.
 * 
 * Files that are not found are skipped.
 */
public class LanguageLoader implements LanguageLoaderInterface {

	private static final JdafLogger logger = new JdafLogger(LanguageLoader.class);

	private static final String XML = ".xml";
	private static final String PROPERTIES = ".properties";
	private static final String TEXT = "text";

	private final static String LANG = "lang";
	
	private CBInfoParam param = null;
	private DocumentCache docCache = null;
	
	/**
	 * Instantiates a text loader.
	 *
	 * @param param the param
	 * @param docCache the document cache used for xml files.
	 */
	public LanguageLoader(CBInfoParam param, DocumentCache docCache) {
		this.param = param;
		this.docCache = docCache;
	}
	
	
	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.language.LanguageLoaderInterface#loadFromStandard(LanguageBundle res)
	 */
	public void loadFromStandard(LanguageBundle res) throws Exception {

	    // Files loaded later overwrite keys from earlier ones, so load order sets precedence.
	    String filenameStd = param.getLocalStringValue("cbinfo.lang.standardtext");		
		String filenameFallback = param.getLocalStringValue("cbinfo.lang.standardtext.fallback");
	
		// The fallback loads first so the standard file overrides it. It is skipped when it names
		// the standard file, to avoid loading that file twice.
		if (filenameFallback!=null && !filenameFallback.equals("") && !filenameFallback.equals(filenameStd)) {		
			loadFromFile(res,filenameFallback);
		}
		
		if (filenameStd != null && !filenameStd.equals("")) {
			loadFromFile(res,filenameStd);
		}

	}
	
	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.language.LanguageLoaderInterface#loadFromModule(LanguageBundle res, Module module)
	 */
	public void loadFromModule(LanguageBundle res, Module module) throws Exception {
		// Find custom lang file for the module
		String customLanguageFile = module.getLanguageFile();
		// An empty name is treated as no custom file.
		if (customLanguageFile != null && customLanguageFile.equals("")) {
			customLanguageFile = null;
		}

		String locale = param.getLocalStringValue("cbinfo.locale");
		String fallbackLocale = param.getLocalStringValue("cbinfo.locale.fallback");

		// With a non-empty fallback, a null cbinfo.locale throws NullPointerException here.
		if (fallbackLocale!=null && !fallbackLocale.equals("") && !locale.equals(fallbackLocale)) {
			// For locale "da" with fallback "en", text_en, then text_da, then text_<custom> are
			// loaded, each overriding the one before.
			_loadFromModule(res,module, TEXT+"_"+fallbackLocale);
		}
		_loadFromModule(res,module, TEXT+"_"+locale);
		
		if (customLanguageFile != null) {
			_loadFromModule(res,module, TEXT+"_"+customLanguageFile);
		}
	}

	public void loadFromCustom(LanguageBundle res) throws Exception {

	    String filenameStd = param.getLocalStringValue("cbinfo.lang.customtext");		
		String filenameFallback = param.getLocalStringValue("cbinfo.lang.customtext.fallback");
	
		if (filenameFallback!=null && !filenameFallback.equals("") && !filenameFallback.equals(filenameStd)) {		
			loadFromFile(res,filenameFallback);
		}
		
		if (filenameStd != null && !filenameStd.equals("")) {
			loadFromFile(res,filenameStd);
		}

	}

	/**
	 * Loads a language text file from the module's lang directory.
	 * <br>if not found, the module's plain text file is tried
	 * <br>the loaded file is stored in the module relative to its root dir
	 * 
	 * @param res the language bundle the text are placed in
	 * @param module the module
	 * @param filename the filename of the language file
	 * @throws Exception the exception
	 */
	private void _loadFromModule(LanguageBundle res, Module module,String filename) throws Exception {
		
		filename = FileNames.getAbsFilename(module.getRootDir()+'/'+LANG, filename);
		filename = FileNames.getAbsModuleFilename(param,filename);
					
		filename = loadFromFile(res,filename);
		
		// If the locale file is missing, the plain "text" file is loaded instead. It can therefore
		// be loaded once for each missing locale file.
		if (filename==null) {
			filename = FileNames.getAbsFilename(module.getRootDir()+'/'+LANG, TEXT);
			filename = FileNames.getAbsModuleFilename(param,filename);
			
			filename = loadFromFile(res,filename);
		}

		// The module's language file is set to the last file found, relative to the module root.
		if (filename!=null && !filename.equals("")) {	
			String s = FileNames.getAbsModuleFilename(param, module.getRootDir());
			int start = filename.indexOf(s);
				// Removes the root prefix plus one separator, e.g. root "/m/mod" and
				// "/m/mod/lang/text_da.properties" give "lang/text_da.properties".
				if (start>-1) filename=filename.substring(s.length()+1);
		
			// LanguagePathRelativeToModules
			module.setLanguageFile(filename);
		}
		
	}
	
	/**
	 * Returns the path actually used, or null if nothing was found. An existing file with neither
	 * extension is returned although nothing is loaded. Without an extension, .properties is tried
	 * before .xml.
	 */
	private String loadFromFile(LanguageBundle res, String filename) throws Exception {
			
		if (new File(filename).exists()) {
			// Filename with .extension and found
			if (filename.toLowerCase().endsWith(PROPERTIES)) {
				loadFromPropertyFile(res,filename);
			} else if (filename.toLowerCase().endsWith(XML)) {
				loadFromXmlFile(res,filename);
			}	
		} else {
			// Filename without .extension - search for .properties or .xml file
			if (new File(filename+PROPERTIES).exists()) {
				filename = filename+PROPERTIES;
				loadFromPropertyFile(res,filename);
			} else if (new File(filename+XML).exists()) {
				filename = filename+XML;
				loadFromXmlFile(res,filename);
			} else {	
				// Not found!
				filename = null;
			}
		}
		
		return filename;
	}

	
	/**
	 * Load from xml file.
	 *
	 * @param res the res
	 * @param filename the filename
	 * @throws Exception the exception
	 */
	private void loadFromXmlFile(LanguageBundle res, String filename) throws Exception {
		logger.ifverbose("Loading text from '"+filename+"'");
		XmlPropertyFileTable table = new XmlPropertyFileTable(docCache,filename);
		MEMIterator iter = new MEMIterator(table.getRowList(), true);		
		res.addFromIterator(iter, filename);			
	}
	
	
	/**
	 * Load from property file.
	 *
	 * @param res the resource bundle
	 * @param filename the filename
	 * @throws Exception the exception
	 */
	private void loadFromPropertyFile(LanguageBundle res, String filename) throws Exception {
		logger.ifverbose("Loading text from '"+filename+"'");

		PropertyFileTable table = new PropertyFileTable(filename);
		MEMIterator iter = new MEMIterator(table.getRowList(), true);		
		res.addFromIterator(iter, filename);
	}

}
