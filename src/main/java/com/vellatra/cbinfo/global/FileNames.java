package com.vellatra.cbinfo.global;

import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;

import java.io.File;

public class FileNames {
  public static final String CONFIG_XML = "cbinfo.xml";
  public static final String APPLICATIONS_XML = "applications.xml";
  public static final String QUERIES_XML = "queries.xml";
  public static final String DATABASES_XML = "databases.xml";
  public static final String PRESENTATIONS_XML = "presentations.xml";
  public static final String SCALEBARSS_XML = "scalebars.xml";
  public static final String DATASOURCES_XML = "datasources.xml";
  public static final String SELECTORS_XML = "selectors.xml";
  public static final String PAGES_XML = "pages.xml";
  public static final String SERVICES_XML = "services.xml";
  public static final String PROFILES_XML = "profiles.xml";
  public static final String MULTISELECTS_XML = "multiselects.xml";
  public static final String MAPPINGS_XML = "mappings.xml";
  public static final String MODULES_XML = "modules.xml";
  public static final String MODULES_STANDARD_XML = "modules_standard.xml";
  public static final String SCALEBARS_XML = "scalebars.xml";
  
  private static String lastMsg="";  
  
  /**Builds an absolute filename. <br>
   * If optModuleManager and optModuleName is != null, the ModuleManager is used to get the path of the module,
   * and optLocalModuleDir is added to it if given. 
   * If so, optDirParam and optLocalDir are ignored.  <br>
   * Otherwise, if optDirParam is != null, the relative path is related to the directory 
   * given by the parameter optDirParam plus optLocalDir. <br><br>
   * The method returns absolute path and filename. Path separator is '/'.
   * 
   * @param param
   * @param optDirParam
   * @param optLocalDir
   * @param optModuleManager
   * @param optModuleName
   * @param optLocalModuleDir
   * @param filename
   * @return
   */
  public static String getFilename(CBInfoParam param, String optDirParam, String optLocalDir, ModuleManager optModuleManager, 
      String optModuleName, String optLocalModuleDir, String filename) throws Exception {
    // The module route wins over optDirParam. When neither applies, dir stays null and the
    // filename is returned with only its separators normalized.
    String dir = null;

    if (optModuleName != null && !optModuleName.equals("") && optModuleManager != null) {
      Module module = optModuleManager.getModule(optModuleName);
      if (module == null)
        throw new Exception("Module '" + optModuleName + "' missing.");
      String moduleRootDir = module.getRootDir();
      dir = moduleRootDir;

      // The module root is itself resolved against cbinfo.modules.dir unless it is absolute.
      dir = getAbsModuleFilename(param, dir);

      if (optLocalModuleDir != null && !optLocalModuleDir.equals(""))
        dir += File.separator + optLocalModuleDir;

    }else if (optDirParam != null) {
      // optDirParam is a parameter name, not a path. With an empty local dir the result is that
      // parameter's path plus a separator.
      if (optLocalDir == null)
        optLocalDir = "";
      dir = getAbsFilename(param, optDirParam, optLocalDir);
    }
    filename = getAbsFilename(dir, filename);
    return filename;
  }//end method getFilename()


  public static String getXmlFilename(CBInfoParam param, String optDirParam, String optLocalDir, ModuleManager optModuleManager, 
      String optModuleName, String optLocalModuleDir, String filename) throws Exception {
    String fn = getFilename(param, optDirParam, optLocalDir, optModuleManager, 
        optModuleName, optLocalModuleDir, filename); 
    
    // Case-insensitive: "roads" becomes "roads.xml", while "a.XML" is unchanged.
    if (!fn.toLowerCase().endsWith(".xml"))
      fn = fn + ".xml";
    return fn;
  }


  /**Builds an absolute filename of a config file. <br>
   * If filename is relative, it is computed as relative compared to the cbinfo config file directory,
   * returned by the parameter <b>cbinfo.config.dir</b>. <br>
   * @param param
   * @param filename
   * @return config filename. Folder seperator is '/'.
   */
  public static String getAbsConfigFilename(CBInfoParam param, String filename) {
    return getAbsFilename(param, "cbinfo.config.dir", filename);
  }

  public static String getAbsConfigFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.config");
    return getAbsFilename(param, "cbinfo.config.dir", f);
  }

  public static String getAbsPagesFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.pages");
    return getAbsFilename(param, "cbinfo.pages.dir", f);
  }
  
  public static String getAbsDatasourcesFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.datasources");
    return getAbsFilename(param, "cbinfo.datasources.dir", f);
  }

  public static String getAbsModulesFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.modules");
    return getAbsFilename(param, "cbinfo.config.dir", f);
  }

  public static String getAbsModuleFilename(CBInfoParam param, String filename) {
    return getAbsFilename(param, "cbinfo.modules.dir", filename);
  }

  public static String getAbsPrintformatsFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.printformats");
    return getAbsFilename(param, "cbinfo.misc.dir", f);
  }

  public static String getAbsScalebarsFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.scalebars");
    return getAbsFilename(param, "cbinfo.misc.dir", f);
  }

  /**
   * These three parameters are returned as configured and are not resolved against any directory.
   */
  public static String getAbsServicesFilename(CBInfoParam param) {
    return param.getLocalStringValue("cbinfo.services");
  }

  public static String getAbsProfilesFilename(CBInfoParam param) {
    return param.getLocalStringValue("cbinfo.profiles");
  }

  public static String getAbsApplicationsFilename(CBInfoParam param) {
    return param.getLocalStringValue("cbinfo.applications");
  }
  
	public static String getAbsQueryFilename(CBInfoParam param, String filename) {
		return getAbsFilename(param, "cbinfo.queries.dir", filename);
	}

	public static String getAbsQueriesFilename(CBInfoParam param) {
		return getAbsFilename(param, "cbinfo.queries.dir", QUERIES_XML);
	}

	public static String getAbsDatabasesFilename(CBInfoParam param) {
		return getAbsFilename(param, "cbinfo.misc.dir", param.getLocalStringValue("cbinfo.databases"));
	}

	public static String getAbsPresentationsFilename(CBInfoParam param) {
		return getAbsFilename(param, "cbinfo.config.dir", PRESENTATIONS_XML);
	}

	public static String getAbsPresentationFilename(CBInfoParam param, String filename) {
		return getAbsFilename(param, "cbinfo.presentations.dir", filename);
	}

  public static String getAbsXslFilename(CBInfoParam param, String filename) {
  	String temp = "cbinfo.xsl.dir";
  	return getAbsFilename(param, temp, filename);
  }

  public static String getAbsShapeFilename(CBInfoParam param, String filename) {
  	String temp = "cbinfo.shape.dir";
  	return getAbsFilename(param, temp, filename);
  }

  public static String getAbsThemeFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.themes.dir", filename);
  }

  public static String getAbsProfileFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.profiles.dir", filename);
  }

  public static String getAbsTempProfileFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.temp.dir", filename);
  }
  
  public static String getAbsToolFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.tools.dir", filename);
  }
  
  public static String getAbsTempMapFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.temp.dir", filename);
  }

  /**Builds a temp map filename from the profile name, 
   * with a "_ppi" suffix if ppi > 0 and the given extension.<br>
   * @param param
   * @param profile
   * @param ppi
   * @param extension
   * @return
   */
  public static String getAbsTempMapFilename(CBInfoParam param, String profile, int ppi, String extension) {
  	// Example: profile "city", ppi 300, extension "png" gives <temp dir>/city_ppi300.png. A ppi of
  	// 0 or less gives city.png.
  	String filename = getAbsFilename(param, "cbinfo.temp.dir", profile);
  	
  	if (ppi > 0)
  		filename += "_ppi" + ppi;

  	filename += "." + extension;
  	
  	return filename;
  }//end method getAbsTempMapFilename()
  
  public static String getAbsTempTemplateFilename(CBInfoParam param) {
  	return getAbsFilename(param, "cbinfo.temp.dir", param.getLocalStringValue("cbinfo.mapserver.template"));
  }

  public static String getAbsTempTemplateFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.temp.dir", filename);
  }
  
  public static String getAbsTempDataFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.temp.dir", filename);
  }
  
  public static String getAbsModifiedProfileFilename(CBInfoParam param, String filename) {
  	return getAbsFilename(param, "cbinfo.temp.dir", filename);
  }
  
  /**Builds a complete path and filename to a file in the temporary image directory.
   * If the parameter cbinfo.imagepath.dir is present, it is used as path of the images.
   * Otherwise, the filename is returned unchanged.   
   * @param param
   * @param filename
   * @return
   */
  public static String getAbsTempImageFilename(CBInfoParam param, String filename) {
   	return getAbsFilename(param, "cbinfo.imagepath.dir", filename);
  }
  

  
  public static String getAbsMapserverFilename(CBInfoParam param) {
    return param.getLocalStringValue("cbinfo.mapserver.exe");
  }

  public static String getPath(String filename) {
    File f = new File(filename);
    String parent = f.getParent();
    if (parent == null)
      return "";
    return replaceWrongSeparators(parent);
  }

  public static String getName(String filename) {
    File f = new File(filename);
    String name = f.getName();
    return replaceWrongSeparators(name);
  }

  public static String getNameWithoutExtension(String filename) {
    String name = getName(filename);
    // pos > 0 keeps a name with only a leading dot, such as ".project", whole, with no extension.
    int pos = name.lastIndexOf('.');
    if (pos > 0)
      name = name.substring(0, pos);
    return name;
  }


  public static String getExtension(String filename) {
    String name = getName(filename);
    int pos = name.lastIndexOf('.');
    if (pos > 0)
      return name.substring(pos + 1);
    else 
      return "";
  }

  
  /**
   * Builds an absolute filename using the parameter pointed out by parameter pathParamName.
   * If parameter filename is a relative path, the parameter pointed out by the parameter pathParamName 
   * is added.  
   * Otherwise, the absolute parameter filename is returned.
   * @param param parameter
   * @param pathParamName name of the parameter with the path
   * @param filename name of the file or additional path to add to the main path
   * @return an absolute filename.
   */
  public static String getAbsFilename(CBInfoParam param, String pathParamName, String filename) {
   char sep = File.separatorChar;

   // A null param falls back to the shared CBInfo instance.
   if (param == null) 
      param = CBInfoParam.getCBInfoInstance();

    // Any colon marks the name as absolute. Otherwise it is absolute only if it starts with the
    // platform separator. filename must not be null.
    boolean absolute = filename.indexOf(":") >= 0;
    if (!absolute && filename.length() > 0)
      absolute = (filename.charAt(0) == sep);
      
    if (absolute)
      return replaceWrongSeparators(filename);
    else {
      String path = param.getLocalStringValue(pathParamName);
      // Without a configured path, the relative name is returned unchanged.
      if (path == null || path.equals(""))
        return replaceWrongSeparators(filename);
      else {
        // A separator is added only when the path lacks one: "/data" + "a.xml" gives
        // "/data/a.xml". Only the path is trimmed, not the filename.
        path = path.trim();
        if (path.charAt(path.length() - 1) == sep)
          return replaceWrongSeparators(path + filename);
        else
          return replaceWrongSeparators(path + sep + filename);
      } //endif path ok
    }//endif absolutt filename
  }//end method getAbsFilename()

  public static String getFilename(String path, String filename, String ext) {
    // ext is appended unless filename already ends with it, case-insensitive: "map" with ".xml"
    // gives "map.xml", while "MAP.XML" is unchanged.
    if (ext == null || ext.equals("") || filename.toLowerCase().endsWith(ext.toLowerCase())) {
      return getAbsFilename(path, filename);
    }else{
      return getAbsFilename(path, filename + ext);
    }
  }

  /**
   * Builds an absolute filename using parameter path and filename.
   * If parameter filename is a relative path, the parameter path is added.  
   * Otherwise, the absolute parameter filename is returned.
   * @param path absolute path.
   * @param filename name of the file or additional path to add to the main path
   * @return an absolute filename.
   */
  public static String getAbsFilename(String path, String filename) {
    char sep = File.separatorChar;

    // An empty path returns the filename, and an empty filename returns the path, both normalized.
    if (path == null || path.equals(""))
     return replaceWrongSeparators(filename);
    if (filename == null || filename.equals(""))
      return replaceWrongSeparators(path);

    // Same absolute test as the parameter-based variant: a colon anywhere, or a leading platform
    // separator.
    boolean absolute = filename.indexOf(":") >= 0 ||
                     filename.charAt(0) == sep;
    if (absolute)
      return replaceWrongSeparators(filename);
    else {
      path = path.trim();
      if (path.charAt(path.length() - 1) == sep)
        return replaceWrongSeparators(path + filename);
      else
        return replaceWrongSeparators(path + sep + filename);
    } //endif filename = relative path
  }//end method getAbsFilename()

  /**
   * Returns given path with all backslashes replaced with slashes.
   */
  public static String replaceWrongSeparators(String path) {
    // Results always use '/', also where the platform separator is a backslash.
    if (path.indexOf('\\')>=0)
      return path.replace('\\', '/');
    else
      return path;
  }
  
  /**Returns the canonical path.  
   * Returns the given filename on any error.
   * @param filename
   * @return
   */
  public static String getCanonicalFilename(String filename) {
  	// Resolves "." and ".." segments. On error the input is returned without separator
  	// normalization.
  	try {
  	  return replaceWrongSeparators(new File(filename).getCanonicalPath());
  	}catch (Exception e) {
  		return filename;
  	}
  }
  

  
}
