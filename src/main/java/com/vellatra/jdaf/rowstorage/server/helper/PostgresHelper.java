/*
 * Supplies the default JDBC driver class and connection URL prefix for PostgreSQL, and turns off
 * auto-commit on each connection it prepares; getColumnMetadata returns null.
 */
package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 * The PostgresHelper is used to handle handling of Postgres.
 *
 */
public class PostgresHelper implements DatabaseHelperInterface {

    private static final String DRIVERCLASS = "org.postgresql.Driver"; //$NON-NLS-1$

    private static final String CONNECTPREFIX = "jdbc:postgresql://"; //$NON-NLS-1$

    @Override
    public ColumnMetadata[] getColumnMetadata(PConnection pcon, String schemaName, String tableName)
            throws Exception {
        return null;
    }

    public String getDefaultDriverClass() {
        return DRIVERCLASS;
    }

    public String getDefaultConnectPrefix() {
        return CONNECTPREFIX;
    }

    @Override
    public void prepareConnection(Connection con) throws Exception {
        // Work on the connection then stays in an open transaction until the caller commits or
        // rolls back.
        con.setAutoCommit(false);
    }

}
