/*
 * Returns JDAFParam's parameter RowList after editing each row in place. Values of hidden or
 * encrypted entries are masked, and each non-empty Source path is replaced by its externalized
 * form. The method returns null when JDAFParam yields no list.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemParameters extends SystemRequest
{
    public static final int EDITCOLUMN = 1;
    public static final int SOURCECOLUMN = 4;

    public PCollection execute(SimpleRequest req) throws Exception
    {
        RowList rl = JDAFParam.getInstance().toRowList();
        if (rl == null)
        {
            return null;
        }
        for (int i = 0; i < rl.size(); i++)
        {
            Row r = rl.row(i);
            // Either flag hides both Value and Expanded, replacing each with "--hidden--" in the
            // returned rows.
            boolean hidden = r.column("Hidden").toBoolean() || r.column("Encrypted").toBoolean();
            if (hidden)
            {
                r.column("Value").set("--hidden--");
                r.column("Expanded").set("--hidden--");
            }
            String source = r.column("Source").toString();
            // Empty sources are left unchanged.
            if (source.length() > 0)
            {
                String ext = AdminServletUtils.externalizePathName(source);
                // When externalizePathName returns null, the raw source is kept behind an "ERROR:
                // " prefix, so "/a/b.properties" becomes "ERROR: /a/b.properties".
                if (ext == null)
                {
                    ext = "ERROR: " + source;
                }
                r.column("Source").set(ext);
            }
        }
        return rl;
    }
}
