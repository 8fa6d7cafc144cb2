/*
 * Writes incoming rows to the context's file table as the write command. getRowList turns the
 * input into a RowList, and execute then writes each row in order, first remapping it through the
 * context's row mapper toward the data source when a mapper is configured.
 */
package com.vellatra.cbinfo.datasource.impl.stream.command;

import com.vellatra.cbinfo.datasource.impl.stream.STREAMContext;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMEndpoint;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class STREAMWriteCommand extends STREAMCommand {

    /**
     * Constructor.
     * 
     * @throws Exception
     *             .
     */
    public STREAMWriteCommand() throws Exception {
    }

    @Override
    public String getDescription() {

        return null;
    }

    @Override
    public String getName() {
        return "write";
    }

    @Override
    public PCollection execute(STREAMEndpoint endpoint, STREAMContext context,
            PCollection input) throws Exception {
        RowList rl = getRowList(input);
        context.getFileTable();
        RowMapper rowMapper = context.getRowMapper();
        
        for (int i = 0; i < rl.size(); i++) {
            Row r = rl.row(i);
            if (rowMapper != null) {
                // Both the target metadata and the mapping use the to-datasource direction, and
                // the mapped row replaces the original before it is written.
                RowMetadata rm = rowMapper.getMapperRowMetadata("to-datasource");
                r = rowMapper.getMappedRow(r, null, rm, "to-datasource");
            }
            context.getFileTable().write(r);
        }

        return null;
    }

    private RowList getRowList(PCollection input) throws Exception {
        RowList rl = null;
        if (input != null) {
            // A single Row is wrapped in a new RowList made from its own metadata, a RowList is
            // used as given, any other collection type throws, and a null input yields null.
            if (input.isRowList() || input.isRow()) {
                if (input.isRow()) {
                    rl = input.toRow().getMetadata().createRowList();
                    rl.add(input.toRow());
                } else {
                    rl = input.toRowList();
                }
            } else {
                throw new Exception("Only Row and RowList objects supported");
            }
        }
        return rl;
    }
}
