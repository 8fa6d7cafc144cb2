/*
 * Lists files in the cbinfo.imagepath.dir directory whose names begin with the configured download
 * site name. It returns the RowList from SystemUtils directly rather than wrapping it in a
 * SystemJDAFResult.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Function to list site download files.
 */

public class SystemListSiteDownloads  extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    { 
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        String sitenametmp;
        sitenametmp = param.getLocalStringValue("cbinfo.admin.downloadsitename");
        // Only a null setting falls back to "download"; a blank value is used as is.
        if (sitenametmp == null) {
            sitenametmp = "download";
        }
        // The final copy is needed so the anonymous filter below can capture the site name.
        final String sitename = sitenametmp;
        
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File f, String s) {
                return s.startsWith(sitename);
            }
        };
        String tmpdir = param.getLocalStringValue("cbinfo.imagepath.dir");
        RowList rl = SystemUtils.directoryToRowList(tmpdir, filter);
        
        return rl;
    }    
}
