/*
 * Reads a CSV backed stream table as the read command. createIterator opens a fresh CsvFileTable
 * on the context's file name, wraps it in a STREAMIterator, optionally adds a column rename step,
 * and lets the context compose further iterators around it; execute then has the context turn that
 * chain into a RowList. Subclasses override createIterator and reuse execute.
 */
package com.vellatra.cbinfo.datasource.impl.stream.command;

import com.vellatra.cbinfo.datasource.impl.stream.CsvFileTable;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMIterator;
import com.vellatra.cbinfo.datasource.impl.stream.StreamInterface;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class STREAMReadCommand extends STREAMCommand {

    /**
     * Constructor.
     * 
     * @throws Exception
     *             .
     */
    public STREAMReadCommand() throws Exception {
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getName() {
        return "read";
    }

    @Override
    public PCollection execute(STREAMEndpoint endpoint, STREAMContext context,
            PCollection input) throws Exception {

        // Input is cast to Row here and in createIterator, so it must be a Row or null.
        Iterator iter = createIterator(endpoint, context, input);

        RowList rl = context.getRowList(iter, (Row) input);
        return rl;
    }

    public Iterator createIterator(STREAMEndpoint endpoint,
            STREAMContext context, PCollection input) throws Exception {
        StreamInterface table = new CsvFileTable(context.getFilename());
        // Read mode must be set before the STREAMIterator is built, because its constructor reads
        // the first row at once.
        table.setMode(StreamInterface.MODE_READFILE);
        Iterator baseIterator = new STREAMIterator(table,
                context.getGeometryColumn());

        // Rename columns
        if (context.getColumnRenames() != null) {
            baseIterator = new ColumnRenameIterator(baseIterator,
                    context.getColumnRenames());
        }

        Iterator iter = context.composeIterator(baseIterator, (Row) input);
        return iter;
    }

}
