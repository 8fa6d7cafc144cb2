package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;

/**
 * The SqlServerHelper is used to handle handling of Microsoft SQL Server
 * specifics that require handling, such as specific driver class names.
 *
 */
public class SqlServerHelper implements DatabaseHelperInterface {

    private static final String MSSQL2000 = "mssql2000"; //$NON-NLS-1$

    private static final String DRIVERCLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver"; //$NON-NLS-1$

    private static final String CONNECTPREFIX = "jdbc:sqlserver://"; //$NON-NLS-1$

    private static final String DRIVERCLASS_2000 = "com.microsoft.jdbc.sqlserver.SQLServerDriver"; //$NON-NLS-1$

    private static final String CONNECTPREFIX_2000 = "jdbc:microsoft:sqlserver://"; //$NON-NLS-1$

    @Override
    public ColumnMetadata[] getColumnMetadata(PConnection pcon, String schemaName, String tableName)
            throws Exception {
        return null;
    }

    public String getDefaultDriverClass() {
        // This is a special patch, using older driver for MSSQL 2000
        if ((JDAFParam.getStringValue("jdaf.patch")) != null &&
                (JDAFParam.getStringValue("jdaf.patch").toLowerCase().indexOf(MSSQL2000) >= 0)) {
            return DRIVERCLASS_2000;
        } else {
            return DRIVERCLASS;
        }
    }

    public String getDefaultConnectPrefix() {
        // This is a special patch, using older driver for MSSQL 2000
        if ((JDAFParam.getStringValue("jdaf.patch")) != null &&
                (JDAFParam.getStringValue("jdaf.patch").toLowerCase().indexOf(MSSQL2000) >= 0)) {
            return CONNECTPREFIX_2000;
        } else {
            return CONNECTPREFIX;
        }
    }

    @Override
    public void prepareConnection(Connection con) throws Exception {
        con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    }

}
