/*
 * Returns the text of the file named by "cbinfo.mapserver.epsg.file" as a one-row "textfile"
 * result holding the text and a line count. The text can be narrowed by a filter taken from the
 * first input column. SystemUtils.readTextFile fills the StringBuilder and the MutableLong counter
 * in one call, and both are read afterwards.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemMapserverEpsgFile extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        String logFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.epsg.file");
        StringBuilder sb = new StringBuilder();
        MutableLong linesread = new MutableLong();
        String filter = null;
        // Without request input the filter stays null and is passed to readTextFile as null.
        if (req.getInput() != null)
        {
            filter = req.getInput().toRow().column(0).toString();
        }
        SystemUtils.readTextFile(logFile, filter, linesread, sb);
        // A negative count is the failure signal checked here; the request then returns null
        // instead of a row.
        if (linesread.value < 0)
        {
            return null;
        }
        ColumnMetadata[] cm = new ColumnMetadata[]
        {
                new ColumnMetadata("text", 5),
                new ColumnMetadata("lines", 4) };
        Row row = new Row(new RowMetadata("textfile", cm));
        row.setColumn(0, new Column(sb.toString()));
        // linesread.value is the count that readTextFile stored in the shared MutableLong.
        row.setColumn(1, new Column(linesread.value));
        return row;
    }
}
