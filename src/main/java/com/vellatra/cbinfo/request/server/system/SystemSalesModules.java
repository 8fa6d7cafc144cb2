/*
 * Builds a sales-oriented table of modules from the global module manager, with one row per module
 * whose root directory starts with standard/, followed by three fixed rows for features that have
 * no module. Each row holds a sales name, the name with its root directory, a version, a
 * value-added flag and a sales description.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Vector;

public class SystemSalesModules extends SystemRequest {

    /**
     * Column indexes into each row; they must match the order of the ColumnMetadata array built in
     * execute, or values land under the wrong header.
     */
    public static final int SALESNAMECOLUMN = 0;
    public static final int NAMECOLUMN = 1;
    public static final int VERSIONCOLUMN = 2;
    public static final int VALUEADDEDCOLUMN = 3;
    public static final int DESCRIPTIONCOLUMN = 4;
	
    @Override
    public PCollection execute(SimpleRequest req) throws Exception {

        final ColumnMetadata[] cm = {
                new ColumnMetadata("Salesname", 5),
                new ColumnMetadata("Name", 5),
                new ColumnMetadata("Version", 5),
                new ColumnMetadata("Value added", 1),
                new ColumnMetadata("Description", 5) };

        final RowMetadata rm = new RowMetadata("salesmodules", cm);

        final RowList rl = rm.createRowList(); 

        ModuleManager mm = GlobalRessources.getInstance().getModuleManager();

        Vector modules = mm.getModules();

        // A null module vector is tolerated and gives no module rows, while the fixed feature rows
        // are still added.
        for (int i = 0; modules != null && i < modules.size(); i++) {
            Module module = (Module) modules.get(i);

            String name = module.getModuleName();
            String rootdir = module.getRootDir();

            // Only applicable for standard modules!

            if (! rootdir.startsWith("standard/")) {
                continue;
            }

            Row r = rl.createRow();

            r.column(SALESNAMECOLUMN).set(module.getSalesName());
            // For example, a module named maps under standard/maps shows as maps (standard/maps).
            r.column(NAMECOLUMN).set(name + " (" + rootdir + ")");
            r.column(VERSIONCOLUMN).set(module.getVersion());
            r.column(VALUEADDEDCOLUMN).set(module.isValueAdded());
            r.column(DESCRIPTIONCOLUMN).set(module.getSalesDescription());
        }

        // Features not covered by modules
        
        addSalesModule(rl, "cbinfo.permissions.datasource.enabled", "", "PM/Brugerstyring tema/datasource", "");
        addSalesModule(rl, "module.spatialedit.useversioning", "", "Spatial Edit historik", "");
        addSalesModule(rl, "cbinfo.windows.sso.enabled", "", "Windows single sign-on", "");

        return rl;
    }
    
    /**
     * Adds one row for a feature outside the module system and always flags it as value added.
     */
    private void addSalesModule(RowList rl, String name, String version, String salesname, String description) {

        Row r = rl.createRow();

        r.column(NAMECOLUMN).set(name);
        r.column(VERSIONCOLUMN).set(version);
        r.column(SALESNAMECOLUMN).set(salesname);
        r.column(VALUEADDEDCOLUMN).set(true);        // All non-modules are value added
        r.column(DESCRIPTIONCOLUMN).set(description);
    }
	
}
