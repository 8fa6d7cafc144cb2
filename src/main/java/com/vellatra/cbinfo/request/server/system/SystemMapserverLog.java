/*
 * Reads the MapServer log file named by cbinfo.mapserver.log through SystemUtils.readTextFile,
 * optionally filtered by the first input column. It returns the collected text and the line count
 * as a one-row result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemMapserverLog extends SystemRequest {
    public PCollection execute ( SimpleRequest req ) throws Exception {
    	String logFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.log");
    	StringBuilder sb = new StringBuilder();
    	MutableLong linesread = new MutableLong();
        String filter = null;
        // Without request input the filter stays null and is passed that way to readTextFile.
        if (req.getInput() != null) {
            filter = req.getInput().toRow().column(0).toString();
        }
        SystemUtils.readTextFile(logFile, filter, linesread, sb);
        // A negative line count left in the MutableLong is taken as failure and yields null
        // instead of a row.
        if (linesread.value < 0) {
        	return null;
        }
        ColumnMetadata cm [] = new ColumnMetadata [2];
        cm [0] = new ColumnMetadata ("text", 5);
        cm [1] = new ColumnMetadata ("lines", 4);
        Row row = new Row(new RowMetadata("textfile", cm));
        row.setColumn(0, new Column(sb.toString()));
        row.setColumn(1, new Column(linesread.value));
        return row;
    }
}
