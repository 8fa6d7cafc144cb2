/*
 * Updates rows of a named in-memory table in place from a single input Row. execute finds the
 * table by the context's datasource name and builds a predicate from the context's attribute
 * filter and the input row. testAndUpdateTableRowList then tests every table row, and for each
 * match updateRow lays the input out like that table row and copies over only its non-null values.
 */
package com.vellatra.cbinfo.datasource.impl.memory.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMContext;
import com.vellatra.cbinfo.datasource.impl.memory.MEMEndpoint;
import com.vellatra.cbinfo.datasource.impl.memory.RowListTable;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMUpdateCommand extends MEMCommand {
  public MEMUpdateCommand() throws Exception {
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
    return "update";
  }

  @Override
  public PCollection execute(MEMEndpoint endpoint, MEMContext context, PCollection input) throws Exception {
    // Row lists are rejected, because the predicate and the update values both come from one row.
    if (!(input instanceof Row))
      throw new Exception("Only Row objects supported");
    
    Row inputRow = (Row) input;
    String tablename = context.getDatasourceName();

    RowListTable table = endpoint.getRowListTable(tablename);
    if (table == null)
      throw new Exception("Table '" + tablename + "' don't exist");

    // The predicate is built once from the input row and then reused for every table row.
    Predicate predicate = context.getAttributeFilter().buildPredicate(inputRow);      
    RowList tableRL = table.getRowList();

    testAndUpdateTableRowList(inputRow, predicate, context.getRowMapper(), tableRL);

    return null;
  }

  private void testAndUpdateTableRowList(Row inputRow, Predicate predicate,
                                         RowMapper rowMapper, RowList tableRL) throws ExprException, Exception {
    for (int i=0;i<tableRL.size();i++) {
      Row tableRow = tableRL.row(i);

      // The adapter exposes both the table row and the input row to the predicate, so the filter
      // can refer to columns of either.
      CascadingAdapter adapter = new CascadingAdapter(new RowAdapter(tableRow), new RowAdapter(inputRow));
      if (predicate.evaluate(adapter))
        updateRow(inputRow, rowMapper, tableRow);
    }
  }

  private void updateRow(Row inputRow, RowMapper rowMapper, Row tableRow) throws Exception {
    Row mappedRow;
    if (rowMapper != null)
      mappedRow = rowMapper.getMappedRow(inputRow, null, tableRow.getMetadata(), "to-datasource");
    else {
      // Without a mapper, a blank row in the table's layout is filled from input columns that have
      // matching names.
      mappedRow = tableRow.getMetadata().createRow();
      mappedRow.copyValuesByColumnNames(inputRow);
    }

    for (int i=0;i<mappedRow.size();i++) {
      // Null columns are skipped, so any column the input lacks or leaves null keeps its current
      // table value; column i of the mapped row goes to column i of the table row.
      if (!mappedRow.column(i).isNull())
        tableRow.column(i).setObject(mappedRow.column(i).toObject());
    }
  }
}
