package com.vellatra.cbinfo.datasource.impl.embedded.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.embedded.EmbeddedContext;
import com.vellatra.cbinfo.datasource.impl.embedded.iterator.EmbeddedIterator;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipalProvider;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

/**
 * Reads data where geometry intersects a box based on world coordinates.
 */
public class EmbeddedReadSpatialCommand extends DBSqlCommand
{
    /**
     * Create a new EmbeddedReadSpatialCommand object.
     *
     * @throws Exception
     */
    public EmbeddedReadSpatialCommand() throws Exception
    {
        // Registered under the name read-spatial.
        super("read-spatial", null);
        setUseBindExpr(false);
    }

    /**
     * Execute the query and create the iterator used for fetching the data.
     *
     * @param pcon
     * @param context The well context to use
     * @param input Row with optional parameters. Valid parameter
     * <blockquote><code>[min_x_wc]</code>&nbsp;</blockquote>
     * <blockquote><code>[min_y_wc]</code>&nbsp;</blockquote>
     * <blockquote><code>[max_x_wc]</code>&nbsp;</blockquote>
     * <blockquote><code>[max_y_wc]</code>&nbsp;</blockquote>
     * @return EmbeddedIterator
     * @throws Exception
     */
    @Override
    public com.vellatra.cbinfo.datasource.interfaces.Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
    {
        // Builds the query from the context and input, then wraps the result in an
        // EmbeddedIterator together with the table geometry column.
        return new EmbeddedIterator(super.createIterator(pcon, context, input, createSql((EmbeddedContext) context, input)), context.getTableGeoColumn());
    }

    /**
     * Execute the query.
     *
     * @param pcon
     * @param context The well context to use
     * @param input Row with optional parameters. Valid parameter
     * <blockquote><code>[min_x_wc]</code>&nbsp;</blockquote>
     * <blockquote><code>[min_y_wc]</code>&nbsp;</blockquote>
     * <blockquote><code>[max_x_wc]</code>&nbsp;</blockquote>
     * <blockquote><code>[max_y_wc]</code>&nbsp;</blockquote>
     * @return RowList containing the query
     * @throws Exception
     */
    @Override
    public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
    {
        // Get an EmbeddedIterator and convert it to a RowList
        EmbeddedIterator i = new EmbeddedIterator(super.createIterator(pcon, context, input, createSql((EmbeddedContext) context, input)), context.getTableGeoColumn());
        
        // Runs the same query as createIterator, but collects all rows at once.
        try {
            return i.toRowList();
        } finally {
            i.close();
        }
    }

    /**
     * Builds the spatial query. Example with read-level column lvl, owner column owner and user
     * 42: select roads.* from roads where em_intersectsbox(geom, [min_x_wc], [max_x_wc],
     * [min_y_wc], [max_y_wc]) and (lvl = 'public' or owner = '42'). The bracketed names are the
     * input parameters listed in the method docs above.
     */
    private String createSql(EmbeddedContext context, PCollection input) throws Exception
    {
        String columns = context.getTableColumnList();

        // A blank column list selects every column of the table.
        if(columns == null || columns.trim().equals("")) {
            columns = context.getTableName() + ".*";
        }
        
        String sql = "select " + columns;
        
        sql += " from " + context.getTableName();
        
        // Haandtering af box (em_intersectsbox takes x1, x2, y1, y2)
        sql += " where em_intersectsbox(" + context.getTableGeoColumn() + ", [min_x_wc], [max_x_wc], [min_y_wc], [max_y_wc])";

         // Haandtering af read-level (public/private)
        String readLevelSQL = null;
        String readLevelColumn = context.getTableReadLevelColumn();

        // With a read-level column, rows marked 'public' are readable.
        if(readLevelColumn != null) {
            readLevelSQL = readLevelColumn + " = 'public'";
        }
       
        String ownerSQL = null;
        String ownerColumn = context.getTableOwnerColumn();

        if(ownerColumn != null) {
            // Add the current user to public read
            CBInfoPMPrincipalInterface currentUser = CBInfoPrincipalProvider.getUser((Row) input);
           
            // Anonymous users get no owner condition.
            if(! currentUser.isAnonymous()) {
                // Quotes in the id are doubled so it stays a literal
                ownerSQL = ownerColumn + " = '" + String.valueOf(currentUser.getId()).replace("'", "''") + "'";
            }
        }

        // Now add the read level (public etc.) and owner to the query
        if(readLevelSQL != null && ownerSQL != null) {
            // With both conditions, a row is readable when it is public or owned by the current
            // user.
            sql += " and (" + readLevelSQL + " or " + ownerSQL + ")";
        } else if(readLevelSQL != null) {
            sql += " and " + readLevelSQL;
        } else if(ownerSQL != null) {
            sql += " and " + ownerSQL;
        }

        // The filter is parenthesised so an OR inside it cannot loosen the conditions before it.
        if( context.getTableFilter() != null && !context.getTableFilter().equals("")) {
            sql += " and (" + context.getTableFilter() + ")";
        }
       
        return sql;
    }
}
