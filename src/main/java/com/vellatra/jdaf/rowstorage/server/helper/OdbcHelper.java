/*
 * Supplies the default JDBC driver class and connection URL prefix for the JDBC-ODBC bridge;
 * getColumnMetadata returns null and prepareConnection does nothing to the connection.
 */
package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 * The OdbcHelper is used to handle handling of ODBC.
 *
 */
public class OdbcHelper implements DatabaseHelperInterface {

    private static final String DRIVERCLASS = "sun.jdbc.odbc.JdbcOdbcDriver"; //$NON-NLS-1$

    /**
     * In an ODBC URL the data source name follows this prefix directly, with no host part.
     */
    private static final String CONNECTPREFIX = "jdbc:odbc:"; //$NON-NLS-1$

    @Override
    public ColumnMetadata[] getColumnMetadata(PConnection pcon, String schemaName, String tableName)
            throws Exception {
        return null;
    }

    @Override
    public String getDefaultDriverClass() {
        return DRIVERCLASS;
    }

    @Override
    public String getDefaultConnectPrefix() {
        return CONNECTPREFIX;
    }

    @Override
    public void prepareConnection(Connection con) throws Exception {

    }

}
