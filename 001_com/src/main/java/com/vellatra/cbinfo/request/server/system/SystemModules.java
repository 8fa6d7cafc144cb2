/*
 * Builds an eight-column table describing each module held by the global ModuleManager. Name,
 * version, status, root directory, permission level and load error come straight from the module.
 * The readme and language file paths are resolved through FileNames and externalized by
 * AdminServletUtils before display. Returns null when no module manager exists.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;
import java.util.Vector;

public class SystemModules  extends SystemRequest
{
	/**
	 * Column positions shared by the metadata setup and the per-row fill below, so header and data
	 * stay aligned when one changes.
	 */
	private static final int READMEFILECOLUMN = 3;
	private static final int LANGFILECOLUMN = 5;
	
    public PCollection execute(SimpleRequest req) throws Exception
    { 
    	ModuleManager mm = GlobalRessources.getInstance().getModuleManager();
    	// A null result, not an empty table, is returned when the module manager has not been set
    	// up.
    	if (mm == null) {
    		return null;
    	}
    	ColumnMetadata cm []= new ColumnMetadata [8];
    	cm [0] = new ColumnMetadata ("Name",            5);
    	cm [1] = new ColumnMetadata ("Version",         5);
    	cm [2] = new ColumnMetadata ("Status",          5);
    	cm [READMEFILECOLUMN] = new ColumnMetadata ("Readmefile",      5);
    	cm [4] = new ColumnMetadata ("Rootdir",         5);
    	cm [LANGFILECOLUMN] = new ColumnMetadata ("Languagefile",   5);
    	cm [6] = new ColumnMetadata ("Permissionlevel", 5);
    	cm [7] = new ColumnMetadata ("Load Errors",     5);
    	
    	RowMetadata rm = new RowMetadata ("modules", cm);
    	RowList rl = rm.createRowList();
    	
    	Vector modules = mm.getModules();
    	// A null module vector yields an empty table rather than an exception.
    	for (int i = 0; modules != null && i < modules.size();i++) {
    		Module module = (Module)modules.get(i);
    		Row r = rl.createRow();
    		(r.column (0)).set (module.getModuleName().trim());
    		(r.column (1)).set (module.getVersion());
    		(r.column (2)).set (module.getStatus());
    		(r.column (4)).set (module.getRootDir());
    		(r.column (6)).set(module.getPermissionLevel());
    		(r.column (7)).set(module.getLoadError());
    		
    		// Add the readme file name
    		String readmeFilename = FileNames.getAbsModuleFilename(GlobalRessources.getInstance().getCBInfoParam(), 
    				module.getRootDir()+ File.separator+"readme.txt");
    		(r.column (READMEFILECOLUMN)).set(AdminServletUtils.externalizePathName(readmeFilename));
    		
    		// Modules without a language file get an empty string in that column instead of a
    		// resolved path, so no path is ever built from a null file name.
    		String langfile = module.getLanguageFile();
    		if (langfile != null){
    			String langFilename = FileNames.getAbsModuleFilename (
                        GlobalRessources.getInstance().getCBInfoParam(),
                        module.getRootDir()+ File.separator + module.getLanguageFile());
    			(r.column (LANGFILECOLUMN)).set(AdminServletUtils.externalizePathName(langFilename));
    		} else {
    		    (r.column (LANGFILECOLUMN)).set("");
    		}
    	}
    	return rl;
    }
}
