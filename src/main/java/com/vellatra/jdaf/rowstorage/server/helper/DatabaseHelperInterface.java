package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 *
 * The DatabaseHelperInterface handles special needs to drivers that are
 * allowing special handling of JDBC parameters.
 *
 */
public interface DatabaseHelperInterface {

    /**
     * Fetch and return the metadata for a table.
     *
     * @param pcon The PConnection object to use.
     * @param schemaName The name of the table schema/owner to use.
     * @param tableName The name of the table to get metadata for.
     * @return The metadata describing the columns in the table.
     * @throws Exception
     */
    public ColumnMetadata[] getColumnMetadata(PConnection pcon, String schemaName, String tableName)
            throws Exception;

    /**
     * Fetch and return the default JDBC driver class name for a specific RDBMS.
     *
     * @return The JDBC driver class name.
     */
    public String getDefaultDriverClass();

    /**
     * Fetch and return the default JDBC connect prefix for a specific RDBMS.
     *
     * @return The JDBC connect prefix.
     */
    public String getDefaultConnectPrefix();

    /**
     * Execute the necessary statements before using a connection.
     * @param con The JBDC connection.
     * @throws Exception
     */
    public void prepareConnection(Connection con) throws Exception;

}
