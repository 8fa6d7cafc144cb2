/*
 * Returns a text file's content as a single row. The file name and a filter are read from the
 * first two input columns. SystemUtils.readTextFile builds the text and reports the line count
 * through a MutableLong. Both values go into a two-column "textfile" row.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemTextFile
    extends SystemRequest
{
    public SystemTextFile()
    {
    }

    @Override
    public PCollection execute(SimpleRequest req)
        throws Exception
    {
        String filename = req.getInput().toRow().column(0).toString();
        String filter = req.getInput().toRow().column(1).toString();
        MutableLong linesread = new MutableLong();
        StringBuilder sb = SystemUtils.readTextFile(filename, filter, linesread);
        
        ColumnMetadata[] cm = { new ColumnMetadata("text", 5),
                                new ColumnMetadata("lines", 4),
        };
        // The single Row is returned directly as the PCollection result, with no surrounding list.
        Row row = new Row(new RowMetadata("textfile", cm));
        row.setColumn(0, new Column(sb.toString()));
        row.setColumn(1, new Column(linesread.value));
        
        return row;
    }
}
