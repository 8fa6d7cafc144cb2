/*
 * Configures one named datastore whose entries are rows in an object table and an attribute table,
 * and builds the SQL commands that read, insert, update and delete them. The constructor reads the
 * datastore name, the read and write access levels and a debug flag from XML. Table names and
 * connections come from the DatastoreEndpoint, which getEndpoint must return. Most statements
 * write the datastore name straight into the text and leave bracketed placeholders such as [ds_id]
 * and [ds_creatorid] in it. The object selects and every update and delete only match rows of the
 * given creator or rows whose readprivate or writeprivate flag is 0.
 */
package com.vellatra.cbinfo.datasource.impl.datastore;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Node;

public class DatastoreContext extends StandardDatasourceContext {

  private static final String DATASTORE = "datastore";
  private static final String WRITE = "write";
  private static final String READ = "read";
  private static final String DEBUG = "debug";

  // xml parameters

  private String datastore = null;

  /**
   * When the XML has no element for them, writes need a signed-in user and reads are open to
   * everyone. Any value other than public or authenticated is treated as a permission check by the
   * access methods.
   */
  private String write = "authenticated";
  //public|authenticated|role
  private String read = "public";
  //public|authenticated|role
  private boolean debug = false;

  public DatastoreContext(Node xmlConfig, Endpoint endpoint) throws Exception
  {
    super(xmlConfig, endpoint);

    // The name is read without a presence check, unlike the three optional elements below, which
    // only replace their defaults when found.
    datastore = XMLTools2.getNodeValue(xmlConfig, DATASTORE);

    Node n=null;

    if((n=XMLTools2.getNode(xmlConfig, WRITE))!=null){
      write = XMLTools2.getNodeValue(n);
    }

    if((n=XMLTools2.getNode(xmlConfig, READ))!=null){
      read = XMLTools2.getNodeValue(n);
    }

    if((n=XMLTools2.getNode(xmlConfig, DEBUG))!=null){
      debug = XMLTools2.booleanValue(XMLTools2.getNodeValue(n));
    }
  }

  public String getDatastoreName()
  {
    return datastore;
  }

  public String getWrite()
  {
    return write;
  }

  public String getRead()
  {
    return read;
  }

  public boolean isDebug()
  {
    return debug;
  }

  public DBConnection getDbConnection() throws Exception
  {
    // Each call opens a new connection from the endpoint wrapped by the DatastoreEndpoint. The
    // caller must close it, as getDataStoreMetadata does in its finally block.
    return (DBConnection)((DatastoreEndpoint)getEndpoint()).getWrappedEndpoint().createConnection();
  }

  public String getObjectTableName()
  {
    return ((DatastoreEndpoint)getEndpoint()).getObjectTableName();
  }

  public String getAttributeTableName()
  {
    return ((DatastoreEndpoint)getEndpoint()).getAttributeTableName();
  }

  public DBContext getDBContext() throws Exception
  {
    return new DBContext();
  }

  /**
   * Builds the row layout of one datastore entry: the eight fixed object-table columns followed by
   * one column per distinct attribute name found for this datastore. For example, attributes
   * "color" and "size" give a ten-column layout. When the query yields null, the fixed eight
   * columns are returned alone.
   */
  public RowMetadata getDataStoreMetadata() throws Exception
  {

    ColumnMetadata[] objCm = new ColumnMetadata[8];
    objCm[0] = new ColumnMetadata("id", 5);
    objCm[1] = new ColumnMetadata("datastore", 5);
    objCm[2] = new ColumnMetadata("description", 5);
    objCm[3] = new ColumnMetadata("writeprivate", 3);
    objCm[4] = new ColumnMetadata("readprivate", 3);
    objCm[5] = new ColumnMetadata("creatorid", 5);
    objCm[6] = new ColumnMetadata("created", 5);
    objCm[7] = new ColumnMetadata("modified", 5);
    RowMetadata objRm = new RowMetadata("object", objCm);

    // The ds_datastore value is passed as input, although the attribute query already has the name
    // written into its text.
    Param queryParams = new Param();
    queryParams.set("ds_datastore", getDatastoreName());

    RowList rowList = null;
    DBConnection dbConnection = getDbConnection();
    try{
      rowList = (RowList)dbConnection.execute(getSelectAttributeDefCommand(), getDBContext(), queryParams.toRow());
    }
    finally{
      dbConnection.close();
    }

    if(rowList!=null){
      int attrCount = rowList.size();
      ColumnMetadata[] cmArray_attrs = new ColumnMetadata[attrCount];
      for(int i=0;i<attrCount;i++){
        String attribute = rowList.row(i).column("attribute").toString().trim();
        cmArray_attrs[i] = new ColumnMetadata(attribute, 5);
      }
      RowMetadata attRm = new RowMetadata("attributes", cmArray_attrs);
      objRm = RowMetadata.compose(objRm, attRm);
    }

    return objRm;
  }

  public Param getContextParams(){
    Param contextParams = new Param();
    return contextParams;
  }

  /**
   * Checks in order. "public" in any case admits everyone, including a null user. Otherwise null
   * or anonymous users are refused, and "authenticated" admits any other user. Any other level
   * requires the permission "datastore_" plus the name, for example "datastore_parcels".
   * checkReadAccess applies the same steps to the read level.
   */
  public boolean checkWriteAccess(CBInfoPMPrincipalInterface currentUser)
  {
    String write = getWrite();
    if(write.equalsIgnoreCase("public")) return true;
    if(currentUser==null || currentUser.isAnonymous()==true) return false;
    if(write.equalsIgnoreCase("authenticated")) return true;
    if(currentUser.hasPermission("datastore_"+getDatastoreName())==true) return true;
    return false;
  }

  public boolean checkReadAccess(CBInfoPMPrincipalInterface currentUser)
  {
    String read = getRead();
    if(read.equalsIgnoreCase("public")) return true;
    if(currentUser==null || currentUser.isAnonymous()==true) return false;
    if(read.equalsIgnoreCase("authenticated")) return true;
    if(currentUser.hasPermission("datastore_"+getDatastoreName())==true) return true;

    return false;
  }


  /**
   * Every value comes from a single-quoted placeholder except the datastore, which is fixed to
   * this context's name. The text starts with insert and the command name does not start with
   * "read", so it runs as an update.
   */
  public Command getInsertObjectCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("insert into " + getObjectTableName() + " (id, datastore, description, writeprivate, readprivate, creatorid, created, modified) ");
    sb.append("values ('[ds_id]', '" + getDatastoreName() + "', '[ds_description]', '[ds_writeprivate]', '[ds_readprivate]', '[ds_creatorid]', '[ds_created]', '[ds_modified]');");
    DBSqlCommand cmd = new DBSqlCommand("insert_object", sb.toString());
    return cmd;
  }

  public Command getInsertAttributeCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // Attribute rows have no datastore column; they are linked to an object only through objectid.
    sb.append("insert into " + getAttributeTableName() + " (objectid, attribute, value) ");
    sb.append("VALUES ('[ds_id]', '[ds_attribute]', '[ds_value]');");

    DBSqlCommand cmd = new DBSqlCommand("insert_object_attribute", sb.toString());
    return cmd;
  }

  /**
   * Lists the distinct attribute names used by any object of this datastore by joining attributes
   * to objects on objectid. It has no placeholders and feeds getDataStoreMetadata.
   */
  private Command getSelectAttributeDefCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select distinct a.attribute ");
    sb.append("from " + getAttributeTableName() + " a, " + getObjectTableName() + " o ");
    sb.append("where o.datastore = '" + getDatastoreName() + "' and ");
    sb.append("a.objectid = o.id;");

    DBSqlCommand cmd = new DBSqlCommand("select_attribute_def", sb.toString());
    return cmd;
  }

  /**
   * Returns one object by id if it belongs to the given creator or is not read-private;
   * getSelectObjectsCommand applies the same filter to all of the datastore's objects, ordered by
   * id.
   */
  public Command getSelectObjectCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from " + getObjectTableName() + " ");
    sb.append("where datastore = '" + getDatastoreName() + "' and id = '[ds_id]' and (creatorid = '[ds_creatorid]' or readprivate = 0);");
    DBSqlCommand selectObjectCmd = new DBSqlCommand("select_object", sb.toString());
    return selectObjectCmd;
  }

  public Command getSelectObjectsCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from " + getObjectTableName() + " ");
    sb.append("where datastore = '" + getDatastoreName() + "' and (creatorid = '[ds_creatorid]' or readprivate = 0) order by id;");
    DBSqlCommand selectObjectsCmd = new DBSqlCommand("select_objects", sb.toString());
    return selectObjectsCmd;
  }

  /**
   * Matches by objectid alone, without the datastore or privacy filter applied to objects.
   */
  public Command getSelectAttributesForObjectCommand() throws Exception
  {
    DBSqlCommand selectAttributesCmd = null;

    StringBuilder sb = new StringBuilder("select  a.* ");
    sb.append("from " + getAttributeTableName() + " a ");
    sb.append("where a.objectid = '[ds_id]';");

    selectAttributesCmd = new DBSqlCommand("select_attributes_for_object", sb.toString());
    return selectAttributesCmd;
  }

  public Command getSelectAttributesForObjectsCommand() throws Exception
  {
    DBSqlCommand selectAttributesCmd = null;

    StringBuilder sb = new StringBuilder("select  a.* ");
    sb.append("from " + getObjectTableName() + " o, " + getAttributeTableName() + " a ");
    // Here the datastore is left as the [ds_datastore] placeholder instead of being written in, so
    // the caller's input must supply it. Ordering by objectid keeps each object's attributes
    // adjacent.
    sb.append("where a.objectid = o.id and o.datastore = '[ds_datastore]' and ");
    sb.append("(o.creatorid = '[ds_creatorid]' or o.readprivate = 0) ");
    sb.append("order by a.objectid;");

    selectAttributesCmd = new DBSqlCommand("select_attributes_for_objects", sb.toString());
    return selectAttributesCmd;
  }

  public Command getDeleteObjectCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("delete from " + getObjectTableName() + " ");
    sb.append("where datastore = '" + getDatastoreName() + "' and id = '[ds_id]' and (creatorid = '[ds_creatorid]' or writeprivate = 0);");

    Command cmd = new DBSqlCommand("delete_object", sb.toString());
    return cmd;
  }

  public Command getDeleteObjectsCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("delete from " + getObjectTableName() + " ");
    sb.append("where datastore = '" + getDatastoreName() + "' and (creatorid = '[ds_creatorid]' or writeprivate = 0);");

    Command cmd = new DBSqlCommand("delete_objects", sb.toString());

    return cmd;
  }

  /**
   * Deletes one object's attributes only when the exists subquery finds that object in this
   * datastore and either owned by the creator or not write-private;
   * getDeleteAttributeForObjectCommand adds an attribute-name match to the same guard.
   */
  public Command getDeleteAttributesForObjectCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("delete from " + getAttributeTableName() + " ");
    sb.append("where objectid = '[ds_id]' and exists (select 1 from " + getObjectTableName() + " where datastore = '" + getDatastoreName() + "' and id = '[ds_id]' and (creatorid = '[ds_creatorid]' or writeprivate = 0));");

    Command cmd = new DBSqlCommand("delete_attributes", sb.toString());
    return cmd;
  }

  public Command getDeleteAttributesForObjectsCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("delete from " + getAttributeTableName() + " ");
    // Covers every object of the datastore that the creator may write; this command has the same
    // name, "delete_attributes", as the single-object one.
    sb.append("where objectid in (select id from " + getObjectTableName() + " where datastore = '" + getDatastoreName() + "' and (creatorid = '[ds_creatorid]' or writeprivate = 0));");

    Command cmd = new DBSqlCommand("delete_attributes", sb.toString());
    return cmd;
  }

  public Command getDeleteAttributeForObjectCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("delete from " + getAttributeTableName() + " ");
    sb.append("where objectid = '[ds_id]' and attribute = '[ds_attribute]' and exists (select 1 from " + getObjectTableName() + " where datastore = '" + getDatastoreName() + "' and id = '[ds_id]' and (creatorid = '[ds_creatorid]' or writeprivate = 0));");

    Command cmd = new DBSqlCommand("delete_attribute", sb.toString());
    return cmd;
  }

  /**
   * Changes the description, the privacy flags and the modified time but leaves creatorid and
   * created as they are, under the same owner-or-not-write-private condition as the deletes.
   */
  public Command getUpdateObjectCommand() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    sb.append("update " + getObjectTableName() + " ");
    sb.append("set description = '[ds_description]', ");
    sb.append("writeprivate = '[ds_writeprivate]', ");
    sb.append("readprivate = '[ds_readprivate]', ");
    sb.append("modified = '[ds_modified]' ");
    sb.append("where datastore = '" + getDatastoreName() + "' and id = '[ds_id]' and (creatorid = '[ds_creatorid]' or writeprivate = 0);");
    Command cmd = new DBSqlCommand("update_object", sb.toString());
    return cmd;
  }
}
