/*
 * Builds requests for the "workspace" handler: the constructor fixes a three-column row layout
 * once, and createSimpleRequest pairs the given operation name with an input row made from that
 * layout.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Request factory for WorkspaceHandler
 *
 */
public class WorkspaceFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface {
    public static String HANDLER_NAME = "workspace";

    private RowMetadata rm_add;


    public WorkspaceFactory() {
        ColumnMetadata[] cm_workspace = {
                new ColumnMetadata("wrkspcid", 3),
                new ColumnMetadata("points", 5),
                new ColumnMetadata("rltype", 5)
        };

        rm_add = new RowMetadata("workspace", cm_workspace);
    }

    public SimpleRequest createSimpleRequest(String oprName) {
        SimpleRequest req = new SimpleRequest(HANDLER_NAME, oprName);
        // The input row follows the rm_add layout, so its columns are wrkspcid, points and rltype.
        req.setInput(rm_add.createRow());
        return req;
    }



}
