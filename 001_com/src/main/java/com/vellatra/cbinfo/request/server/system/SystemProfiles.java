/*
 * Lists every profile known to the profile manager as rows of name, map file and description. For
 * each profile, the temporary map file path is derived from the name, and it is shown only when
 * that file exists on disk.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;
import java.util.Vector;

/**
 * Returns all profile names with their map files and descriptions.
 */

public class SystemProfiles extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
    // Each element is a String array whose first entry is the profile name and whose second is the
    // description, which may be null and is then shown as empty.
    Vector vec = pm.getProfileNames();

    if (vec == null)
      return null;

    // Create a rowlist with profile names and mapnames
    ColumnMetadata[] cm = {
        new ColumnMetadata("Profile", 5), new ColumnMetadata("Mapfile", 5),
        new ColumnMetadata("Description", 5)
    };
    RowMetadata rm = new RowMetadata("profiles", cm);
    RowList rl = rm.createRowList();
    for ( int i = 0 ; i < vec.size() ; i++ ) {
      String s[] = (String[]) vec.get(i);
      String name = s[0];
      String displayName = s[1] == null ? "" : s[1];
      String mapfile = FileNames.getAbsTempMapFilename(GlobalRessources.getInstance().getCBInfoParam(), name, 0, "map");
      Row r = rl.createRow();
      r.column(0).set(name);
      // A missing map file yields an empty Mapfile cell rather than a path that points to nothing.
      if (new File(mapfile).exists())
        r.column(1).set(AdminServletUtils.externalizePathName(mapfile));
      else
        r.column(1).set("");
      r.column(2).set(displayName);
    }
    return rl;
  }
}
