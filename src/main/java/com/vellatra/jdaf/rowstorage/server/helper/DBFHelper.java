/*
 * Supplies the default JDBC driver class and connection URL prefix for DBF file access through the
 * DatabaseHelperInterface contract; getColumnMetadata returns null and prepareConnection leaves
 * the connection untouched.
 */
package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 * The DBFHelper is used to handle handling of DBF files.
 *
 */
public class DBFHelper implements DatabaseHelperInterface {

    /**
     * Public, unlike the matching constants in the sibling helpers, so other classes can read both
     * values directly.
     */
    public static final String DRIVERCLASS = "ORG.as220.tinySQL.dbfFileDriver"; //$NON-NLS-1$
    public static final String CONNECTPREFIX = "jdbc:dbfFile:"; //$NON-NLS-1$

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
