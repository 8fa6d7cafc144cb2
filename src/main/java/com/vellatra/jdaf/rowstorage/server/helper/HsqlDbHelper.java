/*
 * Supplies the default JDBC driver class and file-based connection URL prefix for HSQLDB, and
 * prepares each connection by turning off auto-commit; getColumnMetadata returns null.
 */
package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 * The HsqlDbHelper is used to handle handling of HSQLDB.
 *
 */
public class HsqlDbHelper implements DatabaseHelperInterface {

    private static final String DRIVERCLASS = "org.hsqldb.jdbcDriver"; //$NON-NLS-1$

    private static final String CONNECTPREFIX = "jdbc:hsqldb:file:"; //$NON-NLS-1$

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
        // With auto-commit off, statements on this connection stay in one open transaction until
        // the caller commits or rolls back.
        con.setAutoCommit(false);
    }

}
