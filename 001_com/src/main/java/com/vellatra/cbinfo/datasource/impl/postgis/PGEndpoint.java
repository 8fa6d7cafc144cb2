/*
 * Tags a database endpoint as postgres by setting its type right after base construction.
 */
package com.vellatra.cbinfo.datasource.impl.postgis;

import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;

public class PGEndpoint extends DBEndpoint {
    public static final String DBTYPE = "postgres";

    public PGEndpoint() throws Exception {
        super();
        setDbType(DBTYPE);
    }
}
