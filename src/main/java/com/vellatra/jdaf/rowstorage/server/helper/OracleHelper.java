/*
 * Supplies Oracle thin-driver defaults and reads the column metadata of one table through the
 * Oracle driver's database metadata. getColumnMetadata turns each result row into a
 * ColumnMetadata, remapping a few Oracle types reported as OTHER, and returns them as an array;
 * prepareConnection leaves the connection unchanged.
 */
package com.vellatra.jdaf.rowstorage.server.helper;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.Connection;
import java.sql.Types;
import java.util.Vector;

import oracle.jdbc.OracleDatabaseMetaData;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleConnection;

/**
 * The OracleHelper is used to handle handling of Oracle.
 *
 */
public class OracleHelper implements DatabaseHelperInterface {

    private static final String DRIVERCLASS = "oracle.jdbc.driver.OracleDriver"; //$NON-NLS-1$
    private static final String CONNECTPREFIX = "jdbc:oracle:thin:@"; //$NON-NLS-1$

    @Override
    public ColumnMetadata[] getColumnMetadata(PConnection pcon, String schemaName, String tableName) throws Exception {
        OracleResultSet rset = null;
        try {
            // The casts require that the PConnection wraps an Oracle driver connection; any other
            // connection fails here and is rethrown by the catch below.
            OracleDatabaseMetaData dbmd = (OracleDatabaseMetaData) ((OracleConnection) pcon.getConnection()).getMetaData();
            // Names are upper-cased because Oracle stores unquoted identifiers in upper case; a
            // null schema or table name throws here and is wrapped below.
            rset = (OracleResultSet) dbmd.getColumns("", schemaName.toUpperCase(), tableName.toUpperCase(), null);
            Vector<ColumnMetadata> vec = new Vector<ColumnMetadata>();
            while (rset.next()) {
                String name = rset.getString("COLUMN_NAME");
                int jtype = rset.getInt("DATA_TYPE");
                int size = rset.getInt("COLUMN_SIZE");
                int scale = rset.getInt("DECIMAL_DIGITS");
                // Only an IS_NULLABLE value of YES counts as nullable; NO or an unknown answer
                // gives false.
                boolean nullable = "YES".equalsIgnoreCase(rset.getString("IS_NULLABLE"));
                String typeName = rset.getString("TYPE_NAME");
                // Example: a column reported with DATA_TYPE OTHER and TYPE_NAME SDO_GEOMETRY
                // becomes STRUCT with type name MDSYS.SDO_GEOMETRY; other OTHER types pass through
                // unchanged.
                if (jtype == Types.OTHER) { // map known Oracle types to STRUCT, BLOB and CLOB
                    if (typeName.equalsIgnoreCase("SDO_GEOMETRY")) {
                        jtype = Types.STRUCT;
                        typeName = "MDSYS." + typeName;
                    } else if (typeName.equalsIgnoreCase("BLOB")) {
                        jtype = Types.BLOB;
                    } else if (typeName.equalsIgnoreCase("CLOB")) {
                        jtype = Types.CLOB;
                    }
                }
                vec.add(new ColumnMetadata(name, jtype, typeName, size, scale, nullable));
            }
            // A table with no matching columns gives a zero-length array, not null.
            ColumnMetadata[] cm = new ColumnMetadata[vec.size()];
            for (int i = 0; i < vec.size(); i++)
                cm[i] = vec.get(i);
            return cm;
        } catch (Exception e) {
            throw new Exception("Error metadata from '" + tableName + "'", e);
        } finally {
            // Close errors are swallowed so they cannot replace the result or the exception
            // already thrown.
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception ignore) {
                }
            }
        }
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
