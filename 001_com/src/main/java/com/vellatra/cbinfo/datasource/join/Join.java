/*
 * Joins one master row to the rows of a datasource command. The method doJoin calls
 * getSlaveRowList, which opens a connection on the datasource's endpoint and runs the command. The
 * command's input is the optional input row composed with the master row and a key row built by
 * createKeyRow from the registered key expressions. Each returned slave row is kept only if the
 * optional join predicate accepts it. Each kept row is merged with the master row under a layout
 * computed from the first slave row and reused for later calls. Keys, predicate and prefix must be
 * set before doJoin is called.
 */
package com.vellatra.cbinfo.datasource.join;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnPrefixIterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.NamespaceAdapter;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

public class Join {
    public static final String INNERJOIN = "innerjoin";
    public static final String OUTERJOIN = "outerjoin";
    private String datasourceName = null;
    private String commandName = null;
    private Vector keys = new Vector();
    private RowMetadata keyMetadata = null;
    private String jointype = null;
    private String geoColumn = null;
    private DatasourceManager dm = null;
    private Datasource ds = null;
    private Predicate joinPredicate = null;
    private String slaveRowColumnPrefix = null;
    private RowMetadata mergedRowMetadata = null;


  /**
   * Builds a join that looks the datasource up by name on each call. The outer-join check trims
   * and ignores case, so " OuterJoin " is rejected here.
   */
  public Join(DatasourceManager dm, String jointype, String datasourceName, String commandName) throws Exception{
      if (jointype != null && jointype.trim().equalsIgnoreCase(OUTERJOIN)){
          throw new Exception("Outer join is not supported in the datasource join clause");
      }
      this.jointype=jointype;
      this.datasourceName= datasourceName;
       this.commandName = commandName;
      this.dm=dm;
  }

    /**
     * Binds the join to a given datasource, so no manager lookup happens. Unlike the other
     * constructor, the join type is stored without any check.
     */
    public Join(Datasource ds, String commandName, String jointype) throws Exception{
          this.jointype=jointype;
          this.ds= ds;
           this.commandName = commandName;
           this.datasourceName=ds.getName();
      }



  public void setGeoColumn(String geoColumn){
      this.geoColumn= geoColumn;
  }

    public String getGeoColumn() {
        return geoColumn;
    }

    public void setSlaveRowColumnPrefix(String prefix){
        this.slaveRowColumnPrefix= prefix;
    }

    /**
     * Clearing keyMetadata makes createKeyRow rebuild the key layout, so keys added after a join
     * are included in later calls.
     */
    public void addKey(String key, Expression expr){
          keys.add(new Key(key,expr));
          this.keyMetadata= null;
      }

    public void setJoinPredicate(Predicate joinPredicate){
        this.joinPredicate= joinPredicate;
    }

    /**
     * Returns null when nothing matches and the type is not outer join. The outer-join fallback
     * compares the trimmed type case-sensitively, so only the exact "outerjoin" triggers it. Any
     * failure is rethrown with the datasource name prepended.
     */
    public RowList doJoin(Row masterRow, Row input) throws Exception {
        try{
          RowList slaveRowList = getSlaveRowList(masterRow, input);
          if (slaveRowList == null && this.jointype != null && this.jointype.trim().equals(OUTERJOIN)){
              return this.returnMasterRow( masterRow);
          }
          RowList mergedRowList = null;

          for (int i = 0; slaveRowList != null && i < slaveRowList.size(); i++) {
              Row slaveRow = slaveRowList.row(i);

              // The merged layout comes from the first slave row ever seen and is kept for all
              // later master rows, so every call must yield rows with the same columns.
              if (this.mergedRowMetadata == null && slaveRow != null){
                    this.mergedRowMetadata = RowMetadata.compose(masterRow.getMetadata(), slaveRow.getMetadata());           
              }

              boolean doJoin = true;
              if (this.joinPredicate != null){
                      // The predicate sees the master row's columns under namespace "a" and the
                      // slave row's under "b".
                      NamespaceAdapter namespace = new NamespaceAdapter();
                      namespace.addNamespace("a", new RowAdapter(masterRow));
                      namespace.addNamespace("b", new RowAdapter(slaveRow));

                      CascadingAdapter ca =  new CascadingAdapter(new RowAdapter(masterRow),
                                                       new CascadingAdapter(
                                                       new RowAdapter(slaveRow),
                                                        namespace ));
                  doJoin = this.joinPredicate.evaluate( namespace);
              }

              if (doJoin){
                // Slave values are passed before master values when the merged row is composed.
                Row mergedRow = Row.compose(this.mergedRowMetadata, slaveRow, masterRow);
                mergedRowList = addToRowList(mergedRowList, mergedRow);
              }
            }
          if (mergedRowList == null && this.jointype != null && this.jointype.trim().equals(OUTERJOIN)){
              return this.returnMasterRow( masterRow);
          }
          else{
            return mergedRowList;
          }
        }
        catch(Exception e){
            throw new Exception("Error joining rows to datasource '"+this.datasourceName+"'. "+e.getMessage(), e);
        }
      }

      /**
       * Wraps the master row alone in a list, using the merged layout when one exists so
       * outer-join rows match joined rows.
       */
      private RowList returnMasterRow(Row masterRow){
                // When no slave row has been seen yet, the master layout is used for this call
                // only.
                RowMetadata md = this.mergedRowMetadata;
                if (md == null){
                    md = masterRow.getMetadata();
                }
                  RowList rl = md.createRowList();
                  return addToRowList(rl , masterRow);
    }

      private RowList getSlaveRowList(Row masterRow, Row input) throws Exception {
        // A bound datasource wins. Otherwise the name is resolved through the manager on every
        // call.
        Datasource ds = this.ds != null? this.ds:this.dm.getDatasource(this.datasourceName);

        if (ds == null){
          throw new Exception("Error in datasource join. Datasource '"+this.datasourceName+"' does not exist.");
        }

        Command command = ds.getCommand(this.commandName);

        if (command == null){
          throw new Exception("Error in datasource join. Command '"+this.commandName+"' is not defined in datasource '"+this.datasourceName+"'.");
        }

        Object context = ds.getContext();
        Endpoint endpoint = ds.getEndpoint();
        Connection con = null;
        Iterator iter = null;
        RowList slaveRows = null;

        try{
            con = endpoint.createConnection();
            Row keyRow = createKeyRow(masterRow, input);
            // Key columns are composed after the master row, and the input row, when present, goes
            // in front of both.
            Row inputRow = input == null?
                                        Row.compose(masterRow,keyRow):
                                        Row.compose(input, Row.compose(masterRow,keyRow));
            iter = con.createIterator(command, context, inputRow);
            // When a prefix is set, the slave iterator is wrapped so its column names carry that
            // prefix before rows are collected.
            if (this.slaveRowColumnPrefix != null){
                iter= new ColumnPrefixIterator(iter, this.slaveRowColumnPrefix);
            }
            while(iter.hasNext()){
               Row r = (Row)iter.next();
                slaveRows = addToRowList(slaveRows, r);              
            }
        }
        finally{
            if (iter != null){
                iter.close();
                iter = null;
            }
            if (con != null){
                con.close();
                con = null;
            }
            ds= null;
            command = null;
            context = null;
            endpoint= null;
        }
    // Stays null when the command yields no rows.
    return slaveRows;
  }

 /**
  * Creates the list lazily from the first non-null row's layout and copies values by column name
  * into a fresh row. A null row leaves the list unchanged, so a null list stays null.
  */
 private RowList addToRowList (RowList rl, Row r){
     if (r != null){
         if (rl == null){
            rl = r.getMetadata().createRowList();
         }
         Row r2 = rl.createRow();
         r2.copyValuesByColumnNames(r);
     }
    return rl;
 }

 /**
  * Builds one column per key, in insertion order, with a type code chosen by the same
  * expression-class branches createKeyRow uses to set the value.
  */
 private void createKeyMetadata(){
    this.keyMetadata = new RowMetadata(0);
    for (int i= 0; i < this.keys.size(); i++){
        Key k  = (Key)keys.get(i);
        int type=0;
        if (k.expr instanceof NumExpression){
            type=2;
        }
        else if(k.expr instanceof Predicate){
            type=1;
        }
        else{
            type = 5;
        }
        keyMetadata.add(new ColumnMetadata(k.key,type));
    }
 }

 /**
  * Each key expression is evaluated against the input row composed with the master row, or the
  * master row alone when input is null. The result is stored as a number, boolean or string by
  * expression class.
  */
 private Row createKeyRow(Row masterRow, Row input)  throws Exception {
     if (this.keyMetadata == null){
         createKeyMetadata();
     }
    Row keyRow = this.keyMetadata.createRow();
    Row r = input == null? masterRow:Row.compose(input,masterRow);
    for (int i= 0; i < this.keys.size(); i++){
        Key k  = (Key)this.keys.get(i);
        if (k.expr instanceof NumExpression){
            double d = k.expr.toNumExpression().evaluate(new RowAdapter(r));
            keyRow.column(k.key).set(d);
        }
        else if(k.expr instanceof Predicate){
            boolean b = k.expr.toPredicate().evaluate(new RowAdapter(r));
            keyRow.column(k.key).set(b);                    
        }
        else{
            String s = k.expr.toStringExpression().evaluate(new RowAdapter(r));
            keyRow.column(k.key).set(s);
        }
    }

    return keyRow;

  }

 /**
  * Pairs a key column name with the expression that computes its value.
  */
 private class Key{
     String key = null;
     Expression expr = null;

     public Key(String key, Expression expr){
         this.key= key;
          this.expr= expr;
     }
 }


}
