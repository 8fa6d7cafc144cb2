/*
 * Shows one stored PCollection of a CBInfo server session, selected by the session id, save name
 * and position in the first three input columns. It is serialized to XML without header, row
 * metadata or data types, then re-parsed and formatted. It is returned in a single row with its
 * externalized file name.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.xml.XmlBuilder;

public class SystemPCollection extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception {
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance ();

        String sessionid = (req.getInput().toRow().column(0)).toString();
        String name = (req.getInput().toRow().column(1)).toString();
        int pos = (req.getInput().toRow().column(2)).toInt();
        
        CBInfoServerSession ses = sesMan.getSession(sessionid);
        // An unknown session or a missing collection both return null rather than an error result.
        if (ses == null) {
            return null;
        }
        
        PCollection pcol = ses.getPCollection(name, pos, null);
        if (pcol == null) {
            return null;
        }
        XmlBuilder  builder = new XmlBuilder();
        builder.setHeader(false, false, "");
        builder.setSuppressRowMetadata(true);
        builder.setSuppressDatatypes(true);
        builder.setEncodeSpecialASCII(false);
        String xml = builder.buildPCollection(pcol);
        // Parsing the built XML into a DOM and passing its first child to SystemUtils.formatNode
        // formats the root element for display.
        xml = SystemUtils.formatNode(XMLTools2.createDomDocument(xml).getFirstChild());
        ColumnMetadata[] cm = new ColumnMetadata[2];
        cm[0] = new ColumnMetadata("Filename", 5);
        cm[1] = new ColumnMetadata("Xml",      5);
        RowMetadata rm = new RowMetadata("pcollection", cm);
        RowList rl = rm.createRowList();
        Row r = rl.createRow();
        String filename = ses.getPCollectionFilename(name, pos);
        // The file name may be null, in which case the Filename column is set to null instead of
        // an externalized path.
        if (filename != null) {
            filename = AdminServletUtils.externalizePathName(filename);
        }
        r.column(0).set(filename);
        r.column(1).set(xml);
        return rl;
    }
}
