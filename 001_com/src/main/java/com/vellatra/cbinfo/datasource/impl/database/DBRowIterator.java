package com.vellatra.cbinfo.datasource.impl.database;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.gistools.db.pg.value.JTSWkbParser;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.vellatra.jdaf.rowstorage.server.helper.OracleHelper;
import com.vellatra.jdaf.rowstorage.server.helper.PostgresHelper;
import com.vellatra.jdaf.rowstorage.server.helper.SqlServerHelper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.oracle.OraReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import oracle.sql.STRUCT;

import org.hibernatespatial.sqlserver.convertors.Decoders;
import org.postgresql.util.PGobject;

/**
 *
 * This class is an iterator on a database. It returns data from the database as a <code>Row</code> object.
 *
 */
public class DBRowIterator implements Iterator {

    private final static JdafLogger logger = new JdafLogger(DBRowIterator.class);

    public final static String DEBUG = "debug";
    public final static String USEWKTTRANSFORM = "usewkttransform";
    public final static String USEBINDEXPR = "usebindexpr";
    public final static String KEEPUNRESOLVED = "keepunresolved";
    public final static String ISEXPRESSION = "isexpression";

    private boolean debug = false;

    private Properties properties = null;

    // The java jdbc fetchsize
    private static int FETCH_SIZE = 50;
    // To show warnings upon not so important exceptions
    private static boolean SHOW_WARNING = true;
    // SQL statement
    private String sql = null;
    // The {@link PConnection} used to access the database
    private PConnection pconnection = null;
    // The {@link PreparedStatement} used to connect to the database
    private PreparedStatement stmt = null;
    // Metadata for the result from the SQL statement
    private RowMetadata rm = null;
    // The resultset
    private ResultSet rs = null;
    // Has next row
    private boolean hasNext = false;
    // Last warning logged, to avoid repeating it
    private static String lastWarning = null;
    // Has excuteDone on java jdbc been done?
    private boolean executeDone = false;
    // Is Oracle database
    private boolean isOracle = false;
    // Is Postgis database
    private boolean isPostgis = false;
    // Is Microsoft Sqlserver database
    private boolean isSqlserver = false;
    // Force column names to be lowercase
    private boolean columnnamesToLowercase = true;
    // Oracle reader for STRUCT geometries
    private OraReader oraReader = null;
    // The statement owner will close the statement
    private boolean stmtOwner = true;
    // Column renames (key=old name, value=new name)
    private Properties columnRenames = null;
    // Input parameters for the PreparedStatement
    private Row inputParameters = null;
    // SRID passed to the statement factory
    private int srid = -1;

    private static long iterIdSequence = 0;
    private static Object iterIdLock = new Object();
    private long iterId = 0;

    /**
     * Create new DBRowIterator for the given database connection, and the given
     * SQL statement.
     *
     * @param pconnection the connection to a database
     * @param sql the SQL statement. Optionally a '?' character for each input parameter
     * @param inputParameters input parameters to the PreparedStatement. They match up with the '?' characters in the SQL.
     * @throws Exception if anything goes wrong while creating object
     */
    public DBRowIterator(PConnection pconnection, String sql, Row inputParameters, Properties properties) throws Exception {
        // Gives each iterator a unique id across threads so that interleaved debug lines can be
        // told apart.
        synchronized (iterIdLock) {
            iterIdSequence++;
            iterId = iterIdSequence;
        }
        if (properties != null) {
            this.properties = properties;
        } else {
            this.properties = new Properties();
        }
        // The debug flag is read once here; changing the properties later does not turn it on or
        // off.
        this.debug = StringUtil.isTrue(this.properties.getProperty(DEBUG));
        // Input parameters for PreparedStatement
        this.inputParameters = inputParameters;
        // The raw SQL is logged, but the stored copy is the one passed through
        // StringUtil.replaceWhiteSpaces.
        println("Creating iterator: " + sql);
        this.sql = StringUtil.replaceWhiteSpaces(sql);
        this.pconnection = pconnection;
        // The database kind is fixed by the helper type. It selects how geometry columns are
        // decoded in next. If none of the three matches, geometry columns go through
        // getResultSetObject like any other column.
        isOracle = pconnection.getDbHelper() instanceof OracleHelper;
        isPostgis = pconnection.getDbHelper() instanceof PostgresHelper;
        isSqlserver = pconnection.getDbHelper() instanceof SqlServerHelper;

        if (isOracle) {
            // Create ora reader for STRUCt
            oraReader = new OraReader();
        }
    }

    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Get the {@link PConnection} used by this iterator.
     *
     * @return the connection, or null after the iterator is closed
     */
    public PConnection getPConnection() {
        return pconnection;
    }

    /**
     * Reset this iterator.
     *
     * @throws Exception
     */
    public void reset() throws Exception {
        // If the query has never run, it is simply run now. A scrollable result set is rewound,
        // and its first row is fetched again. A forward-only set cannot rewind, so the statement
        // is closed and the query is executed again.
        println("Reset iterator");
        if (!executeDone) {
            executeDone = false;
            executeQuery();
        } else if (rs != null) {
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
                nextInResultset();
            } else {
                closeStmt();
                executeDone = false;
                executeQuery();
            }
        }
    }

    /**
     * Close the iterator.
     */
    public void close() throws Exception {
        closeStmt();
        pconnection = null;
        rm = null;
        sql = null;
        columnRenames = null;
        println("Iterator closed");
    }

    private void closeStmt() throws Exception {
        if (rs != null) {
            println("Close resultset");
            rs.close();
            rs = null;
        }
        // The result set is always closed before the statement. The statement is only closed when
        // this iterator owns it.
        if (stmt != null && stmtOwner) {
            println("Close statement");
            stmt.close();
            stmt = null;
        }
    }

    /**
     * Check if there is another row in the iterator.
     *
     * @return true if another row is available
     * @throws Exception
     */
    public boolean hasNext() throws Exception {
        // The query runs lazily on the first call. The returned flag comes from a one-row
        // lookahead that is already fetched.
        if (!executeDone) {
            executeQuery();
        }
        return hasNext;
    }

    /**
     * Get the next row from the iterator.
     *
     * @return Object a Row
     * @throws Exception
     */
    public Object next() throws Exception {
        // Prepare statement and execute db query if necessary
        if (!executeDone) {
            executeQuery();
        }
        if (!hasNext) {
            return null;
        }
        // The timing is recorded under stat.db.readrow even when reading the row throws.
        long start = System.currentTimeMillis();
        try {
            // Metadata is built once, from the first result set, and reused for every row. Later
            // changes to renames or lowercasing have no effect.
            if (rm == null) {
                rm = prepareRowMetadata(rs.getMetaData());
            }
            // Create new row
            Row row = rm.createRow();
            // Fill row with data
            for (int i = 0; i < row.size(); i++) {
                // JDBC column indexes start at 1, hence i + 1. Row columns follow result set order
                // because the metadata was built with the same indexes.
                Column col = row.column(i);
                if (col.isGetable()) {
                    // A PostGIS value that is null or not a PGobject, or a null SQL Server value,
                    // leaves the column unset.
                    if (col.isGeometry() && isOracle) {
                        // Oracle geometries are read from STRUCT
                        STRUCT struct = (STRUCT) rs.getObject(i + 1);
                        Geometry g = oraReader.read(struct);
                        col.set(g);
                    } else if (col.isGeometry() && isPostgis) {
                        Object o = rs.getObject(i + 1);
                        if (o instanceof PGobject) {
                            JTSWkbParser parser = new JTSWkbParser();
                            PGobject po = (PGobject) o;
                            if (po != null) {
                                Geometry g = parser.parse(po.getValue());
                                col.set(g);
                            }
                        }
                    } else if (col.isGeometry() && isSqlserver) {
                        byte[] bytes = rs.getBytes(i + 1);
                        if (bytes != null) {
                            Geometry g = Decoders.decode(bytes);
                            col.set(g);
                        }
                    } else {
                        col.getResultSetObject(i + 1, rs);
                    }
                }
            }
            // Try to fetch next resultset item
            nextInResultset();
            return row;
        } finally {
            double elapsed = ((double) (System.currentTimeMillis() - start)) / 1000;
            GlobalRessources.getInstance().updateStat("stat.db.readrow", elapsed);
        }
    }

    // Local method used to fetch the next item in resultset
    private void nextInResultset() throws SQLException {
        // On a scrollable set, the cursor is not moved once it is on or past the last row.
        if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
            if (rs.isLast() || rs.isAfterLast()) {
                hasNext = false;
            } else {
                hasNext = rs.next();
            }
        } else {
            hasNext = rs.next();
        }
    }

    /**
     * Get metadata for the result from this iterator.
     *
     * @return the metadata
     * @throws Exception
     */
    public RowMetadata getMetadata() throws Exception {
        // If iterator does not have metadata - let try to prepare more directly from database
        if (rm == null) {
            // Statement metadata is tried first so that the query need not run. If it is null or
            // throws, the query is executed instead. That also fetches the first row, so later
            // iteration does not run the query again.
            if (stmt == null) {
                prepareStatement();
            }
            ResultSetMetaData md = null;
            try {
                println("Get statement metadata");
                md = stmt.getMetaData();
                // Metadata may be null before the statement is executed
                if (md != null) {
                    rm = prepareRowMetadata(md);
                }
            } catch (Exception e) {
                showWarning("non-fatal error while getting metadata for PreparedStatement: " + e);
            }
            // Still no result metadata - execute query
            if (rm == null) {
                // This execute the java jdbc query and prepare the iterator
                executeQuery();
                // If the query yields no result set, null is returned.
                if (rs != null) {
                    rm = prepareRowMetadata(rs.getMetaData());
                }
            }
        }
        return rm;
    }

    /** Prepare the PreparedStatement to iterate the database **/
    private void prepareStatement() throws Exception {
        println("Prepare statement: " + sql);
        // A new factory is created for each prepare. Each of the four flags is only passed when
        // its property is present; otherwise the factory keeps its own default. The SRID must be
        // set before this point to have any effect.
        DBStatementFactory fac = new DBStatementFactory();
        fac.setDebug(debug);
        fac.setSrid(srid);
        if (properties.getProperty(DBRowIterator.ISEXPRESSION) != null) {
            fac.setExpression(StringUtil.isTrue(properties.getProperty(DBRowIterator.ISEXPRESSION)));
        }
        if (properties.getProperty(DBRowIterator.KEEPUNRESOLVED) != null) {
            fac.setKeepUnresolved(StringUtil.isTrue(properties.getProperty(DBRowIterator.KEEPUNRESOLVED)));
        }
        if (properties.getProperty(DBRowIterator.USEBINDEXPR) != null) {
            fac.setUseBindExpr(StringUtil.isTrue(properties.getProperty(DBRowIterator.USEBINDEXPR)));
        }
        if (properties.getProperty(DBRowIterator.USEWKTTRANSFORM) != null) {
            fac.setUseWktTransform(StringUtil.isTrue(properties.getProperty(DBRowIterator.USEWKTTRANSFORM)));
        }

        // The new statement has no result set yet.
        stmt = fac.prepare(pconnection.getConnection(), sql, inputParameters);
        rs = null;
        stmtOwner = true;
    }

    /** Execute the database query and prepare the iterator **/
    private void executeQuery() throws Exception {
        long start = System.currentTimeMillis();
        try {
            if (stmt == null) {
                prepareStatement();
            }

            // A failure to set the fetch size is only warned about; the query still runs.
            try {
                println("Set fetchsize to " + FETCH_SIZE);
                stmt.setFetchSize(FETCH_SIZE);
            } catch (Exception e) {
                showWarning("non-fatal error while setting fetchsize on PreparedStatement: " + e);
            }
            println("Execute query");
            rs = stmt.executeQuery();
            // This is set only after a successful execute, so a failed query is tried again on the
            // next hasNext or next call.
            executeDone = true;
            if (rs != null) {
                println("Fetch first row");
                nextInResultset();
            }
        } catch (Exception e) {
            // The wrapper adds the SQL text. The cause's stack trace is copied so that the trace
            // points at the failing call.
            Exception e2 = new Exception("Error excuting SQL query: " + sql + ". " + e, e);
            println("Error: " + e2.getMessage());
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        } finally {
            // Milliseconds become seconds, for example 1500 ms is recorded as 1.5. The time is
            // recorded whether or not the query failed.
            double elapsed = ((double) (System.currentTimeMillis() - start)) / 1000;
            println("Elapsed " + elapsed + " sec.");
            GlobalRessources.getInstance().updateStat("stat.db.execute", elapsed);
        }
    }

    /**
     * Prepare the metadata for this iterator.
     *
     * @param resultSetMetadata the metadata for the resultset from table/view/query
     * @return RowMetaData the metadata for this iterator
     *
     * @throws Exception
     */
    private RowMetadata prepareRowMetadata(ResultSetMetaData resultSetMetadata) throws Exception {
        println("Prepare rowmetadata");
        int nc = getPConnection().getColumnCount(resultSetMetadata);
        ColumnMetadata[] cm = new ColumnMetadata[nc];
        // Extract column metadata from jdbc resultset
        for (int i = 0; i < nc; i++) {
            cm[i] = new ColumnMetadata(i + 1, resultSetMetadata);
            // Lowercasing happens before renaming. Keys are tried exactly as given, then
            // lowercased, then uppercased, so a key "ROAD_ID" still matches the column "road_id".
            if (columnnamesToLowercase) {
                cm[i].setName(cm[i].getName().toLowerCase());
            }
        }

        // Rename column definitions as defined in a property object
        if (columnRenames != null) {
            for (int i = 0; i < nc; i++) {
                String newName = columnRenames.getProperty(cm[i].getName());
                if (newName == null) {
                    newName = columnRenames.getProperty(cm[i].getName().toLowerCase());
                }
                if (newName == null) {
                    newName = columnRenames.getProperty(cm[i].getName().toUpperCase());
                }
                if (newName != null) {
                    // Prevent renaming to dublicate column names
                    boolean dublicate = false;
                    for (int h = 0; h < nc && !dublicate; h++) {
                        if (cm[h] != null && cm[h].getName().equalsIgnoreCase(newName)) {
                            dublicate = true;
                        }
                    }
                    if (!dublicate) {
                        cm[i].setName(newName);
                    }
                }
            }
        }

        // Warn that 0 column count is suspecious
        if (nc == 0) {
            showWarning("Column count is 0 for '" + sql + "'");
        }
        // Create and return row metadata
        return new RowMetadata("result", cm);
    }

    // Show warning debug message
    private void showWarning(String s) {
        println(s);
        // We will not raise the same warning more than once
        if (SHOW_WARNING && (lastWarning == null || !lastWarning.equals(s))) {
            logger.warn(s);
            lastWarning = s;
        }
    }

    // Show iterator debug message
    private void println(String s) {
        if (debug) {
            logger.info("[" + iterId + "] " + s);
        }
    }

    public Properties getColumnRenames() {
        return columnRenames;
    }

    /**
     * Rename column names in result. Rename columns as defined in a property object (property key=old name, property value=new name).
     *
     * @param columnRenames defines old and new column names
     */
    public void setColumnRenames(Properties columnRenames) {
        // Only affects metadata built after this call.
        this.columnRenames = columnRenames;
    }

    public boolean isColumnnamesToLowercase() {
        return columnnamesToLowercase;
    }

    /**
     * Set if column names should be lowercase (true) or not (false, means column names will be shown to user the same way they were defined in the database) <br>
     * Default value is on (true)
     *
     * @param columnnamesToLowercase
     */
    public void setColumnnamesToLowercase(boolean columnnamesToLowercase) {
        // Only affects metadata built after this call.
        this.columnnamesToLowercase = columnnamesToLowercase;
    }

    /**
     * Get the SRID passed to the statement factory.
     *
     * @return the SRID, or -1 if no SRID is defined
     */
    public int getSrid() {
        return srid;
    }

    /**
     * Set the SRID passed to the statement factory.
     *
     * @param srid the SRID to define
     */
    public void setSrid(int srid) {
        // Only read when the statement is prepared. Setting it after the first query has no effect
        // until reset re-prepares a forward-only query.
        this.srid = srid;
    }
}
