package com.vellatra.cbinfo.datasource.impl.datastore.command;

import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreContext;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/* =============================================================================
 * class DatastoreInsertCommand
 * =============================================================================
 */
public class DatastoreInsertCommand 
    extends DatastoreCommand
    {
    // ------------------------------------------------------------------------
    // ctor
    // ------------------------------------------------------------------------
    public DatastoreInsertCommand() throws Exception
        {
        }
    
    // ------------------------------------------------------------------------
    // idColumnMetadata
    // we class this static so that it is only loaded up once.
    // ------------------------------------------------------------------------
    private static ColumnMetadata idColumnMetadata = new ColumnMetadata("id", 5);
    // ------------------------------------------------------------------------
    // getName
    // ------------------------------------------------------------------------
    @Override
    public  String  getName()
        {   
        return "insert";
        }
    // ------------------------------------------------------------------------
    // execute
    // runs the command
    // @param context, contains details about the datastore which we are inserting
    //  new data into a new object.
    //
    // @param Row input row zero will specify a description, and allow users 
    //  to specify extra attribute/value pairs.
    // ------------------------------------------------------------------------
    public Column execute(DatastoreContext    context
                        , Row                 inputRow)
                        throws Exception 
    {
        // May be null for an unauthenticated caller. checkWriteAccess decides whether such a user
        // may insert, and getObjectData looks the user up again from the same row.
        CBInfoPMPrincipalInterface currentUser = getCurrentUser(inputRow);

        // now let's check the level of access this user having on the data store.
        // this is determined by the context's level of 'write access'
        if (context.checkWriteAccess(currentUser)) 
        {
            // we are allowed to do this.
            Param contextParam  = context.getContextParams();
            // This throws when the input has no ds_description, before any connection is opened.
            // It also generates the new ds_id, which the attribute inserts and the return value
            // reuse.
            Param objectParami  = getObjectData(context, inputRow);
            // now merge these together
            Param insertObjectParam = mergeParams(contextParam,objectParami);

            DBConnection dbConnection = context.getDbConnection();
            try
            {

            // The object row is inserted and committed first, so its ds_id exists before any
            // attribute row is written for it.
            dbConnection.execute(context.getInsertObjectCommand()   // command to run
                            , context.getDBContext()    // context (will be default context)
                            , insertObjectParam.toRow());         // this will be read by command


            dbConnection.commitTransaction(); // commit transaction

            
            // now we do insert the attributes.
            Map<String,String> attMap = this.getMapOfAttributes(inputRow);
            if (attMap.size() > 0)
                {
                // Built from the context params rather than the merged object params. Each
                // attribute insert therefore gets only the context values plus ds_id and the
                // current attribute/value pair.
                Param insertAttributeParams = this.copyParam(contextParam);
                // we copy in a set of columns which is the ds_id for the newly created object
                // row
                insertAttributeParams.set("ds_id", insertObjectParam.getString("ds_id"));
                
                // now lets go through each columns and insert an attribute
                for(Map.Entry<String, String> entry : attMap.entrySet())
                    {
                    // set the current attribute/value pair
                    insertAttributeParams.set("ds_attribute",entry.getKey());
                    // The same Param is reused for every entry. Each pass overwrites the previous
                    // ds_attribute and ds_value.
                    insertAttributeParams.set("ds_value",entry.getValue());
                    dbConnection.execute(context.getInsertAttributeCommand()   // command to run
                        , context.getDBContext()    // context (will be default context)
                        , insertAttributeParams.toRow());         // this will be read by command
                // Committed per attribute, so a failure partway leaves the object and the earlier
                // attributes stored.
                dbConnection.commitTransaction();
                
                    }
                }
            }
            finally
            {
            dbConnection.close();
            }

            // The caller gets back only the generated id, as one column built from the shared
            // static metadata.
            Column col = new Column(idColumnMetadata);
            col.set(insertObjectParam.getString("ds_id"));
            return(col);
            
        }
        else 
            {
            
            throw new Exception("Current user not authorized to access this datastore");
            }
        
    }
    
    // ------------------------------------------------------------------------
    // getObjectData
    // Input to this class will look something like 
    // row [0] ds_description
    //     ds_readprivate(optional)
    //     ds_writeprivate(optional)
    //     ds_creatorid(set automatically)
    //     ds_created(set to now automatically)
    //     ds_modified (set automatically)
    // ------------------------------------------------------------------------
    private Param getObjectData(DatastoreContext                context
                                , Row                           input)
                                throws Exception
    {
        // first check if there is a description
        if (!input.columnExists("ds_description")) throw new Exception("ds_description is mandatory");
        
        // input is in the right format.
        // we will just need to add ds_id, ds_created and ds_modified
        Param objectData = new Param(input);
        // the current principal is taken from the input too
        CBInfoPMPrincipalInterface currentUser = getCurrentUser(input);
        
        // Anonymous objects get an empty creator id and both flags set to "0". The defaults below
        // apply only to an identified user, and test the input row, not objectData. A column the
        // input did not carry then becomes "1".
        if (currentUser == null)
            {
            objectData.set("ds_creatorid","");
            objectData.set("ds_readprivate","0");
            objectData.set("ds_writeprivate","0");
            }
        else
            {
            objectData.set("ds_creatorid",currentUser.getId());
            
            }
        // add a new id for this object
        objectData.set("ds_id", UUID.randomUUID().toString());
        

        // next we need to set the current date 
        String nowTimestamp = (new SimpleDateFormat("yyyyMMdd HH:mm:ss")).format(new Date());
        // Created and modified share one timestamp, so a new object starts with both equal. The
        // zero-padded, year-first pattern sorts chronologically as text, in the JVM default time
        // zone.
        objectData.set("ds_created", nowTimestamp);
        objectData.set("ds_modified", nowTimestamp);
        if(currentUser != null && !(input.columnExists("ds_writeprivate")))
            {
            objectData.set("ds_writeprivate", "1");
            }
        
        if(currentUser != null && !(input.columnExists("ds_readprivate")))
            {
            objectData.set("ds_readprivate", "1");
            }
        
        return(objectData);
    }

    } // class
