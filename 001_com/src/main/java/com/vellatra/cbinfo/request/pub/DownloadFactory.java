/*
 * Creates requests for the "download" handler. Only the "make-file" operation, matched without
 * regard to case, gets an input row. That row uses per-instance metadata with the columns
 * downloadthemes, format, imgext and srs, and any other name yields a request with no input.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class DownloadFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
    
    public static String HANDLER_NAME = "download";
    /**
     * Request row metadata
     */
    private RowMetadata rm_makefile;
    
    public DownloadFactory()
    {
        ColumnMetadata cm_download[] = {
                new ColumnMetadata("downloadthemes",5)
                ,new ColumnMetadata("format",5)
                ,new ColumnMetadata("imgext",5)
                ,new ColumnMetadata("srs",5)
        };
        rm_makefile = new RowMetadata("makefile",cm_download);
    }
    
    public SimpleRequest createSimpleRequest(String oprName)
    {
        SimpleRequest req = null;
        // A null oprName throws NullPointerException here, because equalsIgnoreCase is called on
        // it.
        if(oprName.equalsIgnoreCase("make-file")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);
            req.setInput(rm_makefile.createRow());
        } else {
            req = new SimpleRequest(HANDLER_NAME,oprName);
        }
        return req;
    }
}
