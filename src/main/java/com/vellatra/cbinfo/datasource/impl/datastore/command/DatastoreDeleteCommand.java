package com.vellatra.cbinfo.datasource.impl.datastore.command;

import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;

// =============================================================================
public class DatastoreDeleteCommand extends DatastoreCommand
    {
    // ------------------------------------------------------------------------
    // getName
    // ------------------------------------------------------------------------
    @Override
    public  String  getName()
        {
        return "delete";
        }
    // ------------------------------------------------------------------------
    // execute
    // ------------------------------------------------------------------------
    public void execute(DatastoreContext    context
                    ,   Row                 inputRow)
                    throws Exception 
    {
        // this is the current user. It may be null, in which case the user is unauthenticated
        CBInfoPMPrincipalInterface currentUser = getCurrentUser(inputRow);
        
        // now let's check the level of access this user having on the data store.
        // this is determined by the context's level of 'write access'
        if (context.checkWriteAccess(currentUser)) 
        {
        // we are allowed to do this.
            Param deleteObjectParam = context.getContextParams();
            // however if a ds_id has been provided we only want to delete that object
            if ( inputRow != null
                && inputRow.columnExists("ds_id")
                )
            {
                // A ds_id in the input narrows the delete to that one object. Without it, every
                // object the context params select is deleted. The value is trimmed, so padded ids
                // still match.
                deleteObjectParam.set("ds_id", inputRow.column("ds_id").toString().trim());
            }

            // make sure creator of the objects is updated
            if (currentUser != null)
            {
            deleteObjectParam.set("ds_creatorid",currentUser.getId());
            }

            DBConnection dbConnection = context.getDbConnection();
            try
            {

            // Attributes are deleted before objects, and each step is committed on its own. If the
            // object delete then fails, the attribute delete is already committed. Both steps
            // receive the same params.
            dbConnection.execute(getDeleteAttributesCommand(context,deleteObjectParam)   // command to run
                            , context.getDBContext()    // context (will be default context)
                            , deleteObjectParam.toRow());         // this will be read by command
            dbConnection.commitTransaction();

            
            
            // This runs only after the attribute commit above. Both selector methods test the same
            // ds_id key, so objects and attributes are removed over the same scope.
            dbConnection.execute(getDeleteObjectsCommand(context,deleteObjectParam)   // command to run
                            , context.getDBContext()    // context (will be default context)
                            , deleteObjectParam.toRow());         // this will be read by command
            dbConnection.commitTransaction(); // commit transaction
            }
            finally
            {
            dbConnection.close();
            }
        } 
        else 
            {
            // Reached whenever checkWriteAccess refuses the user. Nothing has been deleted at this
            // point.
            throw new Exception("Current user not authorized to access this datastore");
            }
    }
    
    // ------------------------------------------------------------------------
    // getDeleteObjectsCommand
    // ------------------------------------------------------------------------
    private Command getDeleteObjectsCommand(  DatastoreContext    context
                                            , Param             deleteObjectParam
                                            )
        throws Exception
    {
        // This must make the same single/all choice as getDeleteAttributesCommand, or attributes
        // and objects would be deleted for different sets of objects.
        if (deleteObjectParam.exist("ds_id"))
            {
            return context.getDeleteObjectCommand();        
            }
        else
            {
            return context.getDeleteObjectsCommand();
            }
    }
    // ------------------------------------------------------------------------
    // getDeleteAttributesCommand
    // ------------------------------------------------------------------------
    private Command getDeleteAttributesCommand(  DatastoreContext    context
                                            , Param             deleteObjectParam
                                            )
        throws Exception
    {
        if (deleteObjectParam.exist("ds_id"))
            {
            return context.getDeleteAttributesForObjectCommand();
            }
        else
            {
            return context.getDeleteAttributesForObjectsCommand();
            }
    }
    
// ============================================================================
} // class DatastoreDeleteCommand
// ============================================================================
