/*
 * Runs a fixed sequence of SQL strings in order through the statement path inherited from
 * DBSqlCommand, resolving [this] in each. execute runs every statement and returns the last one's
 * result, while createIterator runs all but the last as statements and opens an iterator on the
 * final one. Both convert input with toRow, so input must be non-null. An empty array yields null
 * without touching the database.
 */
package com.vellatra.cbinfo.datasource.impl.database.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class DBSqlTransactionCommand extends DBSqlCommand {

  private static final JdafLogger logger = new JdafLogger(DBSqlTransactionCommand.class);
  private String[] sqlArray = null;

  public DBSqlTransactionCommand(String commandName, String[] sql) throws Exception
  {
    super(commandName);
    setSQLArray(sql);
    isSelect = false;//statements are executed as updates, not through an iterator
  }

  public void remove()
  {
    sqlArray = null;
  }

  /**
   * Copies and trims each entry. A null array leaves the previous one in place, and a null entry
   * throws a NullPointerException.
   */
  public void setSQLArray(String[] sql) throws Exception
  {
    if(sql!=null){
      sqlArray = new String[sql.length];
      for(int i=0;i<sql.length;i++){
        sqlArray[i] = sql[i].trim();
      }
    }
  }

  public String[] getSQLArray()
  {
    return this.sqlArray;
  }

  public String getSQL(int index)
  {
    return sqlArray[index];
  }

  public String getDescription()
  {
    return null;
  }

  public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
  {
    if(pcon==null||pcon.isConnected()==false) throw new Exception("PConnection object is null or not connected");

    for(int i=0;i<sqlArray.length;i++){
      String sqlString = replaceThisParameter(context, sqlArray[i]);
      Object result = executeStatement(pcon, context, input.toRow(), sqlString);
      if(i==sqlArray.length-1){
        return result;
      }
    }
    return null;
  }

  public Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
  {
    if(pcon==null||pcon.isConnected()==false) throw new Exception("PConnection object is null or not connected");

    for(int i=0;i<sqlArray.length;i++){
      String sqlString = replaceThisParameter(context, sqlArray[i]);
      if(i==sqlArray.length-1){
        // All earlier statements have already run on the same connection before this iterator is
        // opened over the final one.
        Iterator iter = createIterator(pcon, context, input.toRow(), sqlString);
        return iter;
      }else{
        executeStatement(pcon, context, input.toRow(), sqlString);
      }
    }
    return null;
  }
}
