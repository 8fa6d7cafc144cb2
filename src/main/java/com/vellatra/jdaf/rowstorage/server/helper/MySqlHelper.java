/*
 * Supplies the default JDBC driver class and connection URL prefix for MySQL to callers of the
 * DatabaseHelperInterface contract; getColumnMetadata returns null and prepareConnection leaves
 * the connection unchanged.
 */
package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 * The MySqlHelper is used to handle handling of MySql.
 *
 */
public class MySqlHelper implements DatabaseHelperInterface {

    private static final String DRIVERCLASS = "com.mysql.jdbc.Driver"; //$NON-NLS-1$
    /**
     * The prefix ends in '//' because a MySQL JDBC URL puts the host directly after it.
     */
    private static final String CONNECTPREFIX = "jdbc:mysql://"; //$NON-NLS-1$

    @Override
    public ColumnMetadata[] getColumnMetadata(PConnection pcon, String schemaName, String tableName) throws Exception {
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
