/*
 * Lists the subdirectories of the persistent and transient WMS cache directories, down to the
 * configured number of levels. The two lists are paired into one result. Each row holds the depth,
 * the path relative to the cache directory's parent, the directory name and its last-modified time
 * in ISO 8601. Relative paths begin with "persistent" or "transient", which is the form
 * SystemWMSCacheDelete accepts as input.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemWMSCacheShow extends SystemRequest
{

  public PCollection execute(SimpleRequest req)  throws Exception
  {
    
    File persistentDir=new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir"));
    File transientDir=new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir"));
    // The configured level limit is read as a long and narrowed to int.
    int maxLevels=(int) GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.admin.showlevels");   
    
    ColumnMetadata[] cm = {new ColumnMetadata("level",3),new ColumnMetadata("path", 5),new ColumnMetadata("dir", 5),new ColumnMetadata("date", 5)};
    RowMetadata rm=new RowMetadata("wmscacheshow",cm);
    
    RowList persistent=rm.createRowList();
    RowList trans=rm.createRowList();
    
    // Strip the trailing "persistent"/"transient" so listed paths start with that directory name
    String persistentprefix=AdminServletUtils.externalizePathName(persistentDir.getCanonicalPath());    
    if (persistentprefix.endsWith("persistent")) persistentprefix=persistentprefix.substring(0,persistentprefix.lastIndexOf("persistent"));
    
    String transientprefix=AdminServletUtils.externalizePathName(transientDir.getCanonicalPath());
    if (transientprefix.endsWith("transient")) transientprefix=transientprefix.substring(0,transientprefix.lastIndexOf("transient"));
      
    recurseAddWmsCacheDirToRowList(persistentprefix, persistentDir, maxLevels,0,persistent);
    recurseAddWmsCacheDirToRowList(transientprefix, transientDir, maxLevels,0,trans);
    
    return SystemUtils.PCompositePair(persistent, trans);
  }
  
  /**
   * Adds a row for dir unless it is the root (level 0), then descends into subdirectories while
   * level is below maxLevels. With maxLevels 2, the children (level 1) and grandchildren (level 2)
   * are listed, and deeper directories are never opened. With maxLevels 0, both lists stay empty.
   */
  protected void recurseAddWmsCacheDirToRowList(String prefix, File dir, int maxLevels, int level, RowList rl) throws Exception
  {
    assert dir!=null;
    
    String filename=AdminServletUtils.externalizePathName(dir.getCanonicalPath());
    // The prefix is removed only when the canonical path actually starts with it; otherwise the
    // full externalized path is shown.
    if (filename.indexOf(prefix)==0) {
      filename=filename.substring(prefix.length());
    }
    
    String dirname=dir.getName();
    String modified=SystemUtils.iso8601(dir.lastModified());
    
    if (level>0)
    RowListUtils.addRow(rl, level, filename,dirname,modified);

    if (level >= maxLevels) {
      return;
    }

    File[] files=dir.listFiles();
    // listFiles returns null for an unreadable or non-directory entry, which ends this branch
    // without a row for its children.
    if (files==null) return;
    
    for (File f:files) {
      // Plain files are skipped; only directories become rows or are descended into.
      if (f.isDirectory()) {
        recurseAddWmsCacheDirToRowList(prefix, f, maxLevels, level+1,rl);        
      }
    }    
  }
  

}
