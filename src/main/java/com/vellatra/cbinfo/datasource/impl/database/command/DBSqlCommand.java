/*
 * Wraps one SQL string as a datasource command and runs it over a PConnection, either streaming
 * rows through an iterator or preparing and executing a statement. The public execute methods
 * check the connection, substitute the [this] table placeholder from the DBContext, then fan the
 * input out so that each Row reaches executeStatement. executeStatement takes the iterator path
 * when isSelect is set and the DBStatementFactory path otherwise. The instance's flags (bind
 * expressions, expression mode, unresolved handling, WKT transform, srid, debug) are copied into
 * both paths. Each instance gets a sequence number that tags its debug log lines.
 */
package com.vellatra.cbinfo.datasource.impl.database.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBIterator;
import com.vellatra.cbinfo.datasource.impl.database.DBSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.database.DBStatementFactory;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DBSqlCommand extends DBCommand {

  private static final JdafLogger logger = new JdafLogger(DBSqlCommand.class);
  /**
   * Chooses the path in executeStatement; it is true by default, so a command built without SQL is
   * treated as a query until something sets it otherwise.
   */
  protected boolean isSelect = true;
  private String sql = null;
  private boolean keepUnresolved = true;
  private boolean isExpression = false;
  private boolean useBindExpr = true;
  private String geometryParameter = null;
  private boolean useColumnRename = true;
  private boolean useWktTransform = true;
  /**
   * Shared counter behind sqlId; it is only incremented inside a block synchronized on sqlIdLock,
   * so concurrent constructors get distinct ids.
   */
  private static long sqlIdSequence = 0;
  private static Object sqlIdLock = new Object();
  private long sqlId = 0;
  /**
   * Passed unchanged to both iterators and the statement factory; it stays -1 until setSrid is
   * called.
   */
  private int srid=-1;

  public DBSqlCommand(String commandName) throws Exception
  {
    super(commandName);
    synchronized(sqlIdLock){
      sqlId = ++sqlIdSequence;
    }
  }

  public DBSqlCommand(String commandName, String sql) throws Exception
  {
    this(commandName);
    setSQL(sql);
    if(sql!=null){
      // A command counts as a query when its text starts with select or its name begins with
      // "read" in any case, so "ReadParcels" with an update statement still takes the iterator
      // path. With null SQL the default true is kept.
      isSelect = isSelect(sql) || commandName.toLowerCase().indexOf("read")==0;
    }
  }

  public void remove()
  {
    sql = null;
  }

  /**
   * A null argument is ignored and the previous SQL kept; other values are stored trimmed.
   */
  public void setSQL(String sql) throws Exception
  {
    if(sql!=null){
      this.sql = sql.trim();
    }
  }

  public String getSQL()
  {
    return this.sql;
  }

  public String getDescription()
  {
    return null;
  }

  public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
  {
    if(pcon==null||pcon.isConnected()==false) throw new Exception("PConnection object is null or not connected");

    return execute(pcon, context, input, null);
  }

  /**
   * Falls back to the stored SQL when sqlString is null, then resolves [this] before the input is
   * dispatched row by row; the three-argument overload comes through here with a null string.
   */
  public Object execute(PConnection pcon, DBContext context, PCollection input, String sqlString) throws Exception
  {
    if(pcon==null||pcon.isConnected()==false) throw new Exception("PConnection object is null or not connected");
    if(sqlString==null) sqlString = sql;
    sqlString = replaceThisParameter(context, sqlString);
    return execute(pcon, context, input, (RowList)null, sqlString);
  }

  public Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
  {
    return createIterator(pcon, context, input, sql);
  }

  /**
   * Input must be null or a Row, since it is cast to Row for the iterator. The command's flags
   * travel to the iterator as "true"/"false" strings in a Properties object.
   */
  public Iterator createIterator(PConnection pcon, DBContext context, PCollection input, String sqlString) throws Exception
  {
    if(input!=null && input.isRow()==false) throw new Exception("Only RowList objects supportet af input");

    Iterator iterator = null;

    Properties properties = new Properties();
    properties.setProperty("debug", (isDebug()+""));
    properties.setProperty("usebindexpr", isUseBindExpr()+"");
    properties.setProperty("isexpression", isExpression()+"");
    properties.setProperty("keepunresolved", isKeepUnresolved()+"");
    properties.setProperty("usewkttransform", isUseWktTransform()+"");

    sqlString = replaceThisParameter(context, sqlString);
    if(context.getGeometryColumn()!=null){
      iterator = new DBSpatialIterator(pcon, sqlString, context.getGeometryColumn(), (Row)input, srid, properties);
      // When the table's geometry column differs from the requested one, ignoring case, and
      // renaming is on, the table column name is mapped to the requested name, both lowercased;
      // for example "GEOM" becomes "shape".
      if(context.getTableGeoColumn()!=null && !context.getGeometryColumn().equalsIgnoreCase(context.getTableGeoColumn()) && useColumnRename){
        Properties columnRenames = new Properties();
        columnRenames.setProperty(context.getTableGeoColumn().toLowerCase(), context.getGeometryColumn().toLowerCase());
        ((DBIterator)iterator).setColumnRenames(columnRenames);
      }
    }else{
      iterator = new DBIterator(pcon, sqlString, (Row)input, srid, properties);
    }

    iterator = context.composeIterator(iterator, (Row)input);

    return iterator;
  }

  /**
   * Recurses over RowList and PComposite members so that each Row is executed separately. It
   * returns the last member's result, or null for an empty collection or an input of any other
   * kind.
   */
  protected RowList execute(PConnection pcon, DBContext context, PCollection input, RowList lastResult, String sqlString) throws Exception
  {
    RowList result = null;

    if(input==null){
      result = executeStatement(pcon, context, null, sqlString);
    }else if(input.isRow()){
      result = executeStatement(pcon, context, input.toRow(), sqlString);
    }else if(input.isRowList()){
      RowList rl = input.toRowList();
      for(int i=0;i<rl.size();i++){
        result = execute(pcon, context, rl.row(i), lastResult, sqlString);
        lastResult=result;
      }
    }else if(input.isPComposite()){
      PComposite pcomp = input.toPComposite();
      for(int i=0;i<pcomp.size();i++){
        result = execute(pcon, context, pcomp.get(i), lastResult, sqlString);
        lastResult=result;
      }
    }

    return result;
  }

  protected RowList executeStatement(PConnection pcon, DBContext context, Row input, String sqlString) throws Exception, RowstorageSQLException, SQLException
  {

    RowList result = null;

    // Query path: rows are copied into a RowList created from the first row's metadata, so a query
    // with no rows returns null rather than an empty list. The finally block closes the iterator
    // even when reading fails.
    if(isSelect==true){
      Iterator iter=null;
      try{
        iter =  createIterator(pcon, context, input, sqlString);
        while(iter!=null && iter.hasNext()){
          Row r = (Row)iter.next();
          if(result==null){
            result = r.getMetadata().createRowList();
          }
          result.add(r);
        }
      }finally{
        if(iter!=null){
          iter.close();
          iter=null;
        }
      }

    }else{

      // Statement path: it returns null. The prepared statement runs as a query when the text
      // itself starts with select, otherwise as an update.
      long start = System.currentTimeMillis();

      PreparedStatement stmt = null;
      try{

        if(isDebug()) println("Prepare statement: "+sqlString);

        DBStatementFactory fac = new DBStatementFactory();
        fac.setExpression(isExpression);
        fac.setKeepUnresolved(keepUnresolved);
        fac.setUseBindExpr(useBindExpr);
        fac.setUseWktTransform(useWktTransform);
        fac.setSrid(srid);
        fac.setDebug(isDebug());
        stmt = fac.prepare(pcon.getConnection(), sqlString, input);

        if(isDebug()) println("Execute update");
        if(isSelect(sqlString)){
          pcon.executeQuery(stmt);
        }else{
          pcon.executeUpdate(stmt, sqlString);
        }

      }finally{
        if(stmt!=null){
        	println("Close statement");
          stmt.close();
        }
        // Runs in finally, so failed statements are timed too. Milliseconds become seconds, so
        // 1250 ms is recorded as 1.25 under "stat.db.execute".
        double elapsed= (System.currentTimeMillis() - start)/1000.0;
        GlobalRessources.getInstance().updateStat("stat.db.execute", elapsed);
        if(isDebug()) println("Elapsed " + elapsed + " sec.");
      }
    }

    return result;
  }

  /**
   * Replaces every [this], matched without regard to case, with the context's table name, prefixed
   * by the schema and a dot when a schema is set. For example, schema "gis" and table "roads" turn
   * "select * from [THIS]" into "select * from gis.roads". Without a table name the text is
   * returned unchanged.
   */
  protected String replaceThisParameter(DBContext context, String sqlString){
    if(context.getTableName()!=null && !context.getTableName().equals("")){
      String table = context.getTableName();
      if(context.getTableSchema()!=null && !context.getTableSchema().equals("")){
        table = context.getTableSchema()+"."+table;
      }
      sqlString = StringUtil.replaceAllIgnoreCase(sqlString, "[this]", table);
    }
    return sqlString;
  }

  /**
   * Logs only in debug mode, prefixed with the instance's sqlId so that lines from concurrent
   * commands can be told apart.
   */
  protected void println(String s){
    if(isDebug()) logger.debug("["+sqlId+"] "+s);
  }

  public boolean isUseBindExpr() {
    return useBindExpr;
  }

  public void setUseBindExpr(boolean useBindVars) {
    this.useBindExpr = useBindVars;
  }

  public String getGeometryParameter() {
    return this.geometryParameter;
  }

  public void setGeometryParameter(String geometryParameter) {
    this.geometryParameter = geometryParameter;
  }

  public boolean isUseColumnRename() {
    return useColumnRename;
  }

  public void setUseColumnRename(boolean useColumnRename) {
    this.useColumnRename = useColumnRename;
  }

  public int getSrid() {
    return srid;
  }

  public void setSrid(int srid) {
    this.srid = srid;
  }

  public boolean isKeepUnresolved() {
    return keepUnresolved;
  }

  public void setKeepUnresolved(boolean keepUnresolved) {
    this.keepUnresolved = keepUnresolved;
  }

  public boolean isExpression() {
    return isExpression;
  }

  public void setIsExpression(boolean isExpression) {
    this.isExpression = isExpression;
  }

  public boolean isUseWktTransform() {
    return useWktTransform;
  }

  public void setUseWktTransform(boolean useWktTransform) {
    this.useWktTransform = useWktTransform;
  }

/**
 * Lowercases the trimmed text and accepts "select " at position 0 or 1, so one leading character
 * as in "(select ..." still counts, while "select*" with no space does not.
 */
private boolean isSelect(String sql){
    sql = sql.trim().toLowerCase();
    return (sql.indexOf("select ")==0 || sql.indexOf("select ")==1);
  }
}
