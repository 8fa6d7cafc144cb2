package com.vellatra.cbinfo.datasource.impl.datastore.command;

import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreContext;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Updates one object named by ds_id. Each supplied attribute is replaced, then the object row is
 * rewritten from its stored values overlaid with the input.
 */
public class DatastoreUpdateCommand 
    extends DatastoreCommand
    {
    // ------------------------------------------------------------------------
    // ctor
    // ------------------------------------------------------------------------
    public DatastoreUpdateCommand()
                   throws Exception
        {
        }
    
    // ------------------------------------------------------------------------
    // getName
    // ------------------------------------------------------------------------
    @Override
    public  String  getName()
        {   
        return "update";
        }          
    
    // ------------------------------------------------------------------------
    // execute
    // ------------------------------------------------------------------------
    public void execute(DatastoreContext    context
                    ,   Row                 inputRow)
                    throws Exception 
        {
        // This is null for an unauthenticated caller; checkWriteAccess decides whether the update
        // may proceed.
        CBInfoPMPrincipalInterface currentUser = getCurrentUser(inputRow);
        
        // now let's check the level of access this user having on the data store.
        // this is determined by the context's level of 'write access'
        if (context.checkWriteAccess(currentUser)) 
            {
        // we are allowed to do this.
            Param updateObjectParam = context.getContextParams();
            // we really need a ds_id here so check we got one.
            if ( inputRow != null
                && inputRow.columnExists("ds_id")
                )
               {
                // this is important now
                updateObjectParam.set("ds_id", inputRow.column("ds_id").toString().trim());
                
                // make sure creator of the objects is updated
                if (currentUser != null)
                {
                updateObjectParam.set("ds_creatorid",currentUser.getId());
                }

                // now merge the context params and the Params from the inputRow
                updateObjectParam = mergeParams(updateObjectParam,new Param(inputRow));

                DBConnection dbConnection = context.getDbConnection();
                try
                {

                // now update the attributes 
                Map<String,String> attMap = this.getMapOfAttributes(inputRow);
                // With no attributes in the input, only the object row is updated.
                if (attMap.size() > 0)
                    {
                    // Copied from the merged params, so every attribute statement carries the
                    // target ds_id.
                    Param updateAttributeParams = this.copyParam(updateObjectParam);
                    // now lets go through each columns and insert an attribute
                    for(Map.Entry<String, String> entry : attMap.entrySet())
                        {
                        // set the current attribute/value pair
                        updateAttributeParams.set("ds_attribute",entry.getKey());
                        // The statements below delete and then insert, which acts as a replace:
                        // the insert never adds a second row for an attribute that already
                        // existed. Both statements share one commit.
                        updateAttributeParams.set("ds_value",entry.getValue());
                        
                        // first try and delete it 
                        dbConnection.execute(context.getDeleteAttributeForObjectCommand()   // command to run
                            , context.getDBContext()    // context (will be default context)
                            , updateAttributeParams.toRow());         // this will be read by command

                        // then insert
                        dbConnection.execute(context.getInsertAttributeCommand()   // command to run
                            , context.getDBContext()    // context (will be default context)
                            , updateAttributeParams.toRow());         // this will be read by command
                        
                        // Committed per attribute, so attributes already replaced stay replaced if
                        // a later one or the object update fails.
                        dbConnection.commitTransaction();
                        
                        }
                    }

                // This runs after the attribute writes. getUpdatedObjectData reads the stored row
                // first, so columns missing from the input keep their current values.
                dbConnection.execute(context.getUpdateObjectCommand()   // command to run
                                        , context.getDBContext()    // context (will be default context)
                                        , this.getUpdatedObjectData(context,updateObjectParam.toRow()).toRow());         // this will be read by command
                
                dbConnection.commitTransaction(); // commit transaction
                
                
                }
                finally
                {
                    dbConnection.close();
                }
            
                }
            else
                {
                // When ds_id is missing, nothing has been written and no connection has been
                // opened.
                throw new Exception("no ds_id specified");
                }
                
            } 
        else 
            {
            throw new Exception("Current user not authorized to access this datastore");
            }
        }
   
    
    // ------------------------------------------------------------------------
    // getUpdatedObjectData
    // get the object from the datastore using the id
    // then joins this to an update row/param created by the user
    // only columns included in the update will be changed
    // ds_description
    // ds_writeprivate
    // ds_readprivate
    // ds_modified(forced to now)
    // 
    // @param updateRow/updateObjectData
    // ------------------------------------------------------------------------
    private Param getUpdatedObjectData(DatastoreContext                context
                                    , Row                           updateRow)
                                    throws Exception
    {
        // first get an existing object
        Param objectData = new Param(this.getExistingObject(  context
                                                            , new Param(updateRow)));
       
        // The stored row uses unprefixed names (id, creatorid, ...), while the update command
        // reads ds_ names, so each value is copied across. The stored creator replaces the
        // ds_creatorid that execute set from the current user.
        objectData.set("ds_id", objectData.getString("id"));
        // need to make sure the creator is populated for this
        objectData.set("ds_creatorid", objectData.getString("creatorid"));
 
        
        // if the user has provided some different details for description
        // then this becomes the new description
        if (updateRow.columnExists("ds_description"))
            {
            // The description is taken as given, unlike ds_id, which execute trims.
            objectData.set("ds_description", updateRow.column("ds_description").toString());
            }
        else
            {
            objectData.set("ds_description", objectData.getString("description"));
            }
            
        if (updateRow.columnExists("ds_writeprivate"))
            {
            objectData.set("ds_writeprivate", updateRow.column("ds_writeprivate").toString());
            }
        else
            {
            objectData.set("ds_writeprivate", objectData.getString("writeprivate"));
            }
        
        if (updateRow.columnExists("ds_readprivate"))
            {
            objectData.set("ds_readprivate", updateRow.column("ds_readprivate").toString());
            }
        else
            {
            objectData.set("ds_readprivate", objectData.getString("readprivate"));
            }
            
        // Only ds_modified is refreshed here; ds_created is not set.
        String nowTimestamp = (new SimpleDateFormat("yyyyMMdd HH:mm:ss")).format(new Date());
        objectData.set("ds_modified", nowTimestamp);
        
        
        
        return(objectData);
    }
    // ------------------------------------------------------------------------
    // getExistingObject
    // @param param c_dsdata table param 
    // ------------------------------------------------------------------------
    private Row getExistingObject(  DatastoreContext    context
                                , Param                 queryParams)
                                throws Exception
        {
        DBConnection dbConnection   = context.getDbConnection();
        try
            {
            RowList rl = (RowList)dbConnection.execute( context.getSelectObjectCommand()   // command to run
                                                    , context.getDBContext()    // context (will be default context)
                                                    , queryParams.toRow());    //this will be read by command
        
            // Only the first row is used; the select is the single-object command keyed by ds_id.
            return(rl.row(0));
            }
        finally
            {
            dbConnection.close();
            }
        }
    } // class
