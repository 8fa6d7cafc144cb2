/*
 * Lists each page name from the page mapper in the order getPageNames returns them, with the
 * page's module. Handler and operation are added only for non-composite pages that have a handler.
 * Each name is resolved with getPage without a try block, so a failing lookup propagates and
 * aborts the whole request.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.servlet.pagedispatcher.Page;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Vector;

public class SystemPages extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        ColumnMetadata[] cm = new ColumnMetadata[]
        { new ColumnMetadata("Page", 5), // 0
                new ColumnMetadata("Module", 5), // 1
                new ColumnMetadata("Handler", 5), // 2
                new ColumnMetadata("Operation", 5) // 3
                };
        RowMetadata rm = new RowMetadata("Pages", cm);
        Vector<String> pagenames = GlobalRessources.getInstance().getPageMapper().getPageNames();
        RowList rl = rm.createRowList();
        for (int i = 0; i < pagenames.size(); i++)
        {
            String name = pagenames.get(i);
            Page page = GlobalRessources.getInstance().getPageMapper().getPage(name);
            Row r = rl.createRow();
            r.column(0).set(name);
            String s;
            s = page.getModuleName();
            r.column(1).set(HtmlUtils.makeTooltip(s, "pathXXX"));
            // Composite pages and pages without a handler leave the Handler and Operation columns
            // unset.
            if (page.hasHandler() && !page.isComposite())
            {
                r.column(2).set(page.getHandler());
                r.column(3).set(page.getOperation());
            }
        }
        return rl;
    }
}
