package com.vellatra.cbinfo.global;

import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.jdaf.global.StringUtil;

import java.io.File;

/**
 * Builds file names from CBInfo parameters. A parameter names either the file itself or the
 * directory that a relative name is resolved against.
 */
public class FileNames {
  public static final String CONFIG_XML                    = "cbinfo.xml";
  public static final String APPLICATIONS_XML              = "applications.xml";
  public static final String QUERIES_XML                   = "queries.xml";
  public static final String DATABASES_XML                 = "databases.xml";
  public static final String PRESENTATIONS_XML             = "presentations.xml";
  public static final String SCALEBARSS_XML                = "scalebars.xml";
  public static final String PRINTFORMATS_XML              = "printformats.xml";
  public static final String DATASOURCES_XML               = "datasources.xml";
  public static final String SELECTORS_XML                 = "selectors.xml";
  public static final String PAGES_XML                     = "pages.xml";
  public static final String SERVICES_XML                  = "services.xml";
  public static final String PROFILES_XML                  = "profiles.xml";
  public static final String MULTISELECTS_XML              = "multiselects.xml";
  public static final String MAPPINGS_XML                  = "mappings.xml";
  public static final String MODULES_XML                   = "modules.xml";
  public static final String SCALEBARS_XML                 = "scalebars.xml";
  private static String      lastMsg                       = "";

  /** Get the interpreted filename from a CBInfo parameter.
   * @param param The CBInfoParam that defines the filename and optionally the directory containing the file.
   * @param optDirParam Parameter value (file or directory name) at parent level in file PROFILES_XML
   * @param optLocalDir Local directory relative to optDirParam
   * @param optModuleManager Module manager used to resolve references to modules.xml
   * @param optModuleName Module name defined at parent level in file PROFILES_XML
   * @param optLocalModuleDir Directory relative to a Module root directory
   * @param filename XML filename */
  public static String getFilename(CBInfoParam param, String optDirParam, String optLocalDir, ModuleManager optModuleManager, String optModuleName, String optLocalModuleDir, String filename) throws Exception {
    String dir = null;
    // A module name takes precedence over a directory parameter. The module's root dir is itself
    // resolved against cbinfo.modules.dir.
    if (optModuleName != null && !optModuleName.equals("") && optModuleManager != null) {
      Module module = optModuleManager.getModule(optModuleName);
      if (module == null) {throw new Exception("Module '" + optModuleName + "' missing.");}
      dir = module.getRootDir();
      dir = getAbsModuleFilename(param, dir);
      if (optLocalModuleDir != null && !optLocalModuleDir.equals("")) {dir = dir + File.separator + optLocalModuleDir;}
    } else if (optDirParam != null) {
      if (optLocalDir == null) {optLocalDir = "";}
      dir = getAbsFilename(param, optDirParam, optLocalDir);
    }
    // With neither a module nor a directory parameter, dir stays null and the filename comes back
    // with only its separators replaced.
    filename = getAbsFilename(dir, filename);
    return filename;
  }

  /** Get the interpreted filename from a CBInfo parameter.
   * Ensure that the returned filename ends with '.xml', appending it if necessary.
   * @param param The CBInfoParam that defines the filename and optionally the directory containing the file.
   * @param optDirParam Parameter value (file or directory name) at parent level in file PROFILES_XML
   * @param optLocalDir Local directory relative to optDirParam
   * @param optModuleManager Module manager used to resolve references to modules.xml
   * @param optModuleName Module name defined at parent level in file PROFILES_XML
   * @param optLocalModuleDir Directory relative to a Module root directory
   * @param filename XML filename */
  public static String getXmlFilename(CBInfoParam param, String optDirParam, String optLocalDir, ModuleManager optModuleManager, String optModuleName, String optLocalModuleDir, String filename) throws Exception {
    String fn = getFilename(param, optDirParam, optLocalDir, optModuleManager, optModuleName, optLocalModuleDir, filename);
    // The check ignores case, so 'A.XML' is kept as is, while 'a' becomes 'a.xml'.
    if (!fn.toLowerCase().endsWith(".xml")) {fn = fn + ".xml";}
    return fn;
  }
  
  /** Get the absolute filename from a CBInfo parameter.
   * <br>The absolute filename is created from the directory defined by cbinfo.config.dir, combined with <em>filename</em> if that is not an absolute filename. */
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
  
  /** Get the absolute filename of the file that specifies data sources. */
  public static String getAbsDatasourcesFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.datasources");
    return getAbsFilename(param, "cbinfo.datasources.dir", f);
  }
  
  public static String getAbsModulesFilename(CBInfoParam param) {
    String f = param.getLocalStringValue("cbinfo.modules");
    // The modules file lives in the config directory; cbinfo.modules.dir is used only for module
    // roots.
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
  
  /** Get the filename of the services file, as given by the parameter. */
  public static String getAbsServicesFilename(CBInfoParam param) {
    // Returned as given, not resolved against any directory.
    return param.getLocalStringValue("cbinfo.services");
  }

  /** Get the filename of the profiles file, as given by the parameter. */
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
    return getAbsFilename(param, "cbinfo.queries.dir", "queries.xml");
  }
  
  public static String getAbsDatabasesFilename(CBInfoParam param) {
    return getAbsFilename(param, "cbinfo.misc.dir", param.getLocalStringValue("cbinfo.databases"));
  }

  public static String getAbsPresentationsFilename(CBInfoParam param) {
    return getAbsFilename(param, "cbinfo.config.dir", "presentations.xml");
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
  
  public static String getAbsTempMapFilename(CBInfoParam param, String profile, int ppi, String extension) {
    String filename = getAbsFilename(param, "cbinfo.temp.dir", profile);
    // Example: profile 'p1', ppi 150 and extension 'png' give '<temp dir>/p1_ppi150.png'. A ppi of
    // 0 or less leaves out the '_ppi' part.
    if (ppi > 0) {
      filename += "_ppi" + ppi;
    }
    filename += "." + extension;
    return filename;
  }
  
  /** Get the absolute filename of the mapserver template in the temp directory. */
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
  
  public static String getAbsTempImageFilename(CBInfoParam param, String filename) {
    return getAbsFilename(param, "cbinfo.imagepath.dir", filename);
  }
  
  public static String getAbsMapserverFilename(CBInfoParam param) {
    return param.getLocalStringValue("cbinfo.mapserver.exe");
  }
  
  /** Get the directory (path) of a filename. Replaces wrong path separators. */
  public static String getPath(String filename) {
    File f = new File(filename);
    return replaceWrongSeparators(f.getParent());
  }
  
  /** Get the last part of a filename (the name without path). */
  public static String getName(String filename) {
    File f = new File(filename);
    String name = f.getName();
    return replaceWrongSeparators(name);
  }
  
  /** Get the name of a file with everything from the first "." removed. */
  public static String getNameWithoutExtension(String filename) {
    String name = getName(filename); // finds the name (last part)
    // Cuts at the first dot, so 'map.tar.gz' gives 'map'.
    int pos = name.indexOf(".");
    if (pos >= 0) {name = name.substring(0, pos);}
    return replaceWrongSeparators(name);
  }
  
  /** Get the absolute filename from a CBInfo parameter.
   * <br>The absolute filename is created from a <em>pathParamName</em> CBInfo parameter value, combined with <em>filename</em> if that is not an absolute filename. */
  public static String getAbsFilename(CBInfoParam param, String pathParamName, String filename) {
    char sep = File.separatorChar;
    if (param == null) {param = CBInfoParam.getCBInfoInstance();}
    // filename must not be null. A name counts as absolute if it contains ':' anywhere, as a drive
    // letter does, or starts with the system separator. On Windows, '/x' is therefore treated as
    // relative.
    boolean absolute = (filename.indexOf(":") >= 0);
    if (!absolute && filename.length() > 0) {absolute = (filename.charAt(0) == sep);}
    if (absolute) {
      return replaceWrongSeparators(filename);
    } else {
      // An unset or empty directory parameter leaves the name unchanged.
      String path = param.getLocalStringValue(pathParamName);
      if (path != null && !path.equals("")) {
        path = path.trim();
        // A trailing separator is not doubled. Example: 'C:\cfg\' and 'C:\cfg' both give
        // 'C:\cfg\a.xml' for 'a.xml'.
        if (path.charAt(path.length() - 1) == sep) {
          return replaceWrongSeparators(path + filename);
        } else {
          return replaceWrongSeparators(path + sep + filename);
        }
      } else {
        return replaceWrongSeparators(filename);
      }
    }
  }

  /** Get the file name formed from a filename and an extension.
   * <br>Result = path + filename [ if filename does not end with extension, append ext] */
  public static String getFilename(String path, String filename, String ext) {
  // The extension test ignores case. Example: 'map' with '.xml' gives 'map.xml', and 'map.XML' is
  // kept as is.
  if (ext != null && !ext.equals("")
    && !filename.toLowerCase().endsWith(ext.toLowerCase()) ) {
      return getAbsFilename(path, filename + ext);
    } else {
      return getAbsFilename(path, filename);
    }
  }
   
  /** Get the absolute filename from a path and a filename.
   * <br>The absolute filename is created from <em>path</em> and combined with <em>filename</em> if that is not an absolute filename. */
  public static String getAbsFilename(String path, String filename) {
    char sep = File.separatorChar;
    // An empty path gives the filename alone, and an empty filename gives the path alone, without
    // a trailing separator. Both are returned with their separators replaced.
    if (path == null || path.equals("")) {
      return replaceWrongSeparators(filename);
    } else if (filename == null || filename.equals("")) {
      return replaceWrongSeparators(path);
    } else {
      boolean absolute = (filename.indexOf(":") >= 0 );
      // filename is non-empty here, so charAt(0) is in range.
      if (!absolute) {absolute = (filename.charAt(0) == sep );}
      if (absolute) {
        return replaceWrongSeparators(filename);
      } else {
        path = path.trim();
        if (path.charAt(path.length() - 1) == sep) {
          return replaceWrongSeparators(path + filename);
        } else {
          return replaceWrongSeparators(path + sep + filename);
        }
      }
    }
  }

  /** Replace wrong path separators in a String with system-specific one.
   * <br>Warning: This means that neiter PC or Unix specific files cannot be processed on both. */
  public static String replaceWrongSeparators(String s) {
    // Every '/' and '\' becomes the running system's separator. Example: on Unix 'a\b/c' becomes
    // 'a/b/c'.
    if (File.separatorChar == '\\') { //Windows
      return StringUtil.replaceAll(s, "/", "\\");
    } else if (File.separatorChar == '/') { //Unix
      return StringUtil.replaceAll(s, "\\", "/");
    } else {
      return s;
    }
  }

  /** Get a file's absolute path name, resolving for example relative path names. */
  public static String getCanonicalFilename(String filename) {
  try {
    // If the path cannot be resolved, the name is returned unchanged.
    return (new File(filename)).getCanonicalPath();
  } catch (Exception e) {
    return filename;
    }	
  }

}
