/*
 * Produces one row per module known to the global ModuleManager. Each row holds name, version,
 * status, readme and language file paths, root dir, permission level, description and load error.
 * READMEFILECOLUMN, ROOTDIRCOLUMN and LANGFILECOLUMN are public indices into the cm layout, so
 * they must stay in step with that array. The method returns null when no ModuleManager is
 * available.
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

import java.util.Vector;

public class SystemModules extends SystemRequest
{
    /**
     * Index of "Readmefile" in cm; if the cm array is reordered, these three constants must change
     * with it.
     */
    public static final int READMEFILECOLUMN = 3;
    public static final int ROOTDIRCOLUMN = 4;
    public static final int LANGFILECOLUMN = 5;

    public PCollection execute(SimpleRequest req) throws Exception
    {
        ModuleManager mm = GlobalRessources.getInstance().getModuleManager();
        if (mm == null)
        {
            return null;
        }

        ColumnMetadata[] cm = new ColumnMetadata[]
        { 
                new ColumnMetadata("Name", 5),
                new ColumnMetadata("Version", 5),
                new ColumnMetadata("Status", 5),
                new ColumnMetadata("Readmefile", 5),
                new ColumnMetadata("Rootdir", 5),
                new ColumnMetadata("Languagefile", 5),
                new ColumnMetadata("Permissionlevel", 5),
                new ColumnMetadata("Description", 5),
                new ColumnMetadata("Load Error", 5) };
        RowMetadata rm = new RowMetadata("modules", cm);
        RowList rl = rm.createRowList();
        Vector<Module> modules = mm.getModules();
        // A null module list yields an empty RowList rather than an error.
        for (int i = 0; modules != null && i < modules.size(); i++)
        {
            Module module = modules.get(i);
            Row r = rl.createRow();
            // trim is called on the name directly, so a null module name throws
            // NullPointerException.
            r.column(0).set(module.getModuleName().trim());
            r.column(1).set(module.getVersion());
            r.column(2).set(module.getStatus());
            // Only a deprecated module whose status is exactly "ok" is relabelled "DEPRECATED"; a
            // deprecated module with any other status keeps that status.
            if (module.isDeprecated() && module.getStatus().equals("ok"))
            {
                r.column(2).set("DEPRECATED");
            }
            r.column(ROOTDIRCOLUMN).set(module.getRootDir());
            r.column(6).set(module.getPermissionLevel());
            r.column(7).set(module.getDescription());
            r.column(8).set(module.getLoadError());

            // The readme path is always built as root dir plus "/readme.txt", whether or not the
            // file exists, and is externalized before it is stored.
            String readmeFilename = FileNames.getAbsModuleFilename(GlobalRessources.getInstance().getCBInfoParam(),
                    module.getRootDir() + '/' + "readme.txt");
            r.column(READMEFILECOLUMN).set(AdminServletUtils.externalizePathName(readmeFilename));

            String langfile = module.getLanguageFile();
            // A module without a language file gets an empty string in that column, not null.
            if (langfile != null)
            {
                String langFilename = FileNames.getAbsModuleFilename(GlobalRessources.getInstance().getCBInfoParam(), module.getRootDir() + '/'
                        + module.getLanguageFile());
                r.column(LANGFILECOLUMN).set(AdminServletUtils.externalizePathName(langFilename));
            }
            else
            {
                r.column(LANGFILECOLUMN).set("");
            }
        }
        return rl;
    }
}
