/*
 * Lists each profile the ProfileManager reports, with its default, hidden and permission values.
 * Each row also holds the generated map file path if that file exists, a WMS GetCapabilities URL,
 * and the display name. Each profile arrives as a String array of at least five entries, read by
 * position. PROFILECOLUMN, MAPFILECOLUMN and WMSGETCAPCOLUMN are public indices into cm. The
 * method returns null when the profile list is null.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoParam;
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
import com.tormeria.lib.util.StringUtils;

import java.io.File;
import java.util.Vector;

public class SystemProfiles extends SystemRequest
{
    public static final int PROFILECOLUMN = 0;
    public static final int MAPFILECOLUMN = 4;
    public static final int WMSGETCAPCOLUMN = 5;

    public PCollection execute(SimpleRequest req) throws Exception
    {
        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        Vector<String[]> vec = pm.getProfileNames();
        if (vec == null)
        {
            return null;
        }

        ColumnMetadata[] cm = new ColumnMetadata[]
        {
                new ColumnMetadata("Profile", 5),
                new ColumnMetadata("Default", 5),
                new ColumnMetadata("Hidden", 5),
                new ColumnMetadata("Permissionlevel", 5),
                new ColumnMetadata("Mapfile", 5),
                new ColumnMetadata("GetCapabilities", 5),
                new ColumnMetadata("Description", 5) };
        RowMetadata rm = new RowMetadata("profiles", cm);
        RowList rl = rm.createRowList();
        for (int i = 0; i < vec.size(); i++)
        {
            // Array positions: 0 name, 1 display name (null becomes ""), 2 default, 3 hidden, 4
            // permission level.
            String[] s = vec.get(i);
            String name = s[0];
            String displayName = (s[1] == null) ? "" : s[1];
            String deflt = s[2];
            String hidden = s[3];
            String permissionlevel = s[4];
            Row r = rl.createRow();
            r.column(PROFILECOLUMN).set(name);
            r.column(1).set(deflt);
            r.column(2).set(hidden);
            r.column(3).set(permissionlevel);
            // The path checked is the temp map file for this profile with index 0 and extension
            // "map"; it is shown only if the file exists on disk, otherwise the column holds "".
            String mapfile = FileNames.getAbsTempMapFilename(GlobalRessources.getInstance().getCBInfoParam(), name, 0, "map");
            if (new File(mapfile).exists())
            {
                r.column(MAPFILECOLUMN).set(AdminServletUtils.externalizePathName(mapfile));
            }
            else
            {
                r.column(MAPFILECOLUMN).set("");
            }

            // The WMS query is appended first and "{{PROFILE}}" is replaced afterwards across the
            // whole string, so "x?map={{PROFILE}}" for profile "demo" becomes
            // "x?map=demo&service=WMS&request=GetCapabilities".
            String url = CBInfoParam.getStringValue("cbinfo.wms.onlineresource") + "&service=WMS&request=GetCapabilities";
            url = StringUtils.replace(url, "{{PROFILE}}", name);

            r.column(WMSGETCAPCOLUMN).set(url);
            // The display name fills the last column, "Description".
            r.column(6).set(displayName);
        }
        return rl;
    }
}
