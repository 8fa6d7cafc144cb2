/*
 * Replaces [module:NAME.dir] placeholders in a text with the root directory of the named module,
 * taken from the module manager. When a base module directory is set, the root directory is
 * resolved against it. The text is then passed to the next replacer in the chain when there is
 * one.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.jdaf.xml.TextReplacerInterface;

public class ModuleReplacer implements TextReplacerInterface
{
   private ModuleManager mm=null;
   private String moduleDir=null;
   private TextReplacerInterface next=null;
   
   public ModuleReplacer(ModuleManager mm, String moduleDir, TextReplacerInterface next) 
   {
      this.mm=mm;
      this.moduleDir=moduleDir;
      this.next=next;
   }

   /**
    * Convenience form without a source; the null source is also handed on to the next replacer.
    */
   public String replace(String oldText) throws Exception
   {
      return replace(oldText,null);
   }
   
   public String replace(String oldText, String source) throws Exception
   {
      if(oldText==null)return null;

      String text=oldText;
      int from = 0;
      // At most 10 placeholders are replaced per call. The search goes on after placeholders left
      // unchanged.
      for(int i = 0; i < 10;i++)
      {
         int start = text.toLowerCase().indexOf("[module:", from);
         if(start<0)break;
         int stop = text.substring(start+8).indexOf("]");
         if(stop<0)break;
         stop=stop+start+8;
         // Set past the closing bracket first, so placeholders that are not replaced are skipped
         // on the next pass.
         from = stop + 1;
         String moduleText = text.substring(start+8,stop);
         int pos = moduleText.indexOf(".dir");
         // The name must precede ".dir". For "[module:sales.dir]" pos is 5 and the module name is
         // "sales"; "[module:.dir]" gives pos 0 and is left as it is.
         if(pos>0)
         {
            String moduleName = moduleText.substring(0,pos).trim();
            if(mm.moduleExist(moduleName))
            {
               Module m=mm.getModule(moduleName);
               // moduleExist reported the module but no module came back, so this is raised as an
               // error rather than left in the text.
               if(m==null)throw new Exception("Module '" + moduleName + "' not found");
               String dir = m.getRootDir();
               // With a base directory set, the module's root directory is combined with it
               // through FileNames.getFilename; otherwise the root directory is inserted
               // unchanged.
               if(dir!=null&&moduleDir!=null)
               {
                  dir = FileNames.getFilename(moduleDir,m.getRootDir(),null);
               }
               text = text.substring(0,start) + dir + text.substring(stop+1);
               // Scanning resumes at the start of the inserted directory, so a placeholder inside
               // it is also processed within the ten-pass limit.
               from = start;
            }
         }
      }
      if(next!=null)return next.replace(text,source);
      return text;
   }
}
