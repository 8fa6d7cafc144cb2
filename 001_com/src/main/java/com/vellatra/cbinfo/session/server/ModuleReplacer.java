/*
 * Rewrites [module:NAME.dir] tokens in text into the directory of the named module, then hands the
 * result to the next replacer in the chain if one was given. Tokens without .dir, or naming a
 * module the ModuleManager does not know, are left as they are and scanning moves past them.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.jdaf.xml.TextReplacerInterface;

/**
 * Text replacer, that replace [module: instances with the name or location of a
 * module. <br>
 * [module:mod1.dir] is replaced with the logical directory where the module mod1
 * resides (logical is a directory name not the absolute, since the JDAX parhs
 * will work with either name).
 */
public class ModuleReplacer implements TextReplacerInterface {

    private ModuleManager mm = null;
    
    private String moduleDir = null;
    
    private TextReplacerInterface next = null;
    
    public ModuleReplacer(ModuleManager mm, String moduleDir, TextReplacerInterface next) {
        
        this.mm = mm;
        this.moduleDir = moduleDir;
        this.next = next;
        
    }
    
    public String replace(String oldText) throws Exception {

        if (oldText == null) return null;

        String text = oldText;

        int from = 0;

        // Ten passes cap the work per call; each token found uses one pass whether replaced or
        // skipped, so tokens beyond the tenth stay unreplaced.
        for (int i=0; i<10; i++) {

            int start = text.toLowerCase().indexOf("[module:", from);

            if (start < 0) break;

            int stop = text.substring(start+8).indexOf("]");

            if (stop < 0) break;
            // stop is found relative to the text after the 8-character prefix and then shifted
            // back to an absolute index; e.g. for "[module:m.dir]x" with start 0, the relative
            // index 5 becomes 13.
            stop += start + 8;
            from = stop + 1;

            String moduleText = text.substring(start+8, stop);
            
            int pos = moduleText.indexOf(".dir");
            
            // pos > 0 requires a non-empty module name before .dir, so a token starting with .dir
            // is skipped.
            if (pos > 0 ) {
                
                String moduleName = moduleText.substring(0, pos).trim();
                
                if (mm.moduleExist(moduleName)) {
                
                   Module m = mm.getModule(moduleName);
                   
                   if (m == null) {
                       throw new Exception("Module '"+moduleName+"' not found");
                   }
                   
                   String dir = m.getRootDir();
                   
                   // With a module base directory the root is resolved against it through
                   // FileNames; otherwise the root directory is inserted as returned.
                   if (dir != null && moduleDir != null) {
                       dir = FileNames.getFilename(moduleDir, m.getRootDir(), null);
                   }
                   text = text.substring(0, start)+dir+text.substring(stop+1);                   
                   // Scanning restarts at the replacement point, so a [module: token inside the
                   // inserted text is expanded on a later pass.
                   from = start;

                }
                
            }
            
        }

        if (next != null) return next.replace(text);
        else return text;
        
    }
        
}
