package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMWriteCommand extends MEMCommand {
  public MEMWriteCommand() throws Exception {
    super();
  }

  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Command#getDescription()
   */
  @Override
  public String getDescription() {
    return null;
  }

  /**
   * @see com.vellatra.cbinfo.datasource.interfaces.Command#getName()
   */
  @Override
  public String getName() {
    return "write";
  }

  @Override
  public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
    // check indata.
    // create rowlist (one row if rowobject or list of rows if rowlist object)
    RowList rl = getRowList(input);

    String tablename = context.getDatasourceName();
    
    // Check if table exists
    RowListTable table = endpoint.getRowListTable(tablename);
    if (table == null)
      throw new Exception("Table '" + tablename + "' don't exist");
      
    // Map if RowMapper is found
    RowMapper rowMapper = context.getRowMapper();
      
    for (int i=0;i<rl.size();i++) {
      // check if mapping
      Row r = rl.row(i);
      if (rowMapper != null)
        r = rowMapper.getMappedRow(r, null, table.getRowMetadata(), "to-datasource");
      // write to table
      table.getRowList().add(r);
    }
        
    return null;
  }
}
