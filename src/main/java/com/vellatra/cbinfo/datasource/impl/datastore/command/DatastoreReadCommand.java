package com.vellatra.cbinfo.datasource.impl.datastore.command;

import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreCommand;
import com.vellatra.cbinfo.datasource.impl.datastore.DatastoreContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * Class DatastoreReadCommand
 */
public class DatastoreReadCommand 
    extends DatastoreCommand
    {
    // ------------------------------------------------------------------------
    // ctor 
    // ------------------------------------------------------------------------
    public DatastoreReadCommand() 
                throws Exception
        {
        }
    
    // ------------------------------------------------------------------------
    // getName
    // ------------------------------------------------------------------------
    @Override
    public  String  getName()
        {   
        return "read";
        }          
    // ------------------------------------------------------------------------
    // execute
    // ------------------------------------------------------------------------
    public PCollection execute(DatastoreContext    context
                    ,   Row                 input)
                    throws Exception 
        {
        // we are expecting that the current parameters from the context
        // are already set up.
        Param queryParams = context.getContextParams();
        
        // Input columns are copied over the context params, so a ds_id in the input switches both
        // selects to the single-object commands. A null input queries with the context params
        // alone.
        if (input != null) queryParams.setFrom(input);
        // the attribute select is bound to this datastore
        queryParams.set("ds_datastore", context.getDatastoreName());

        CBInfoPMPrincipalInterface currentUser = getCurrentUser(input);
        
        // Read access is checked before any query runs. A null user is passed to checkReadAccess
        // as it is.
        if (context.checkReadAccess(currentUser))
            {
            // Anonymous readers query with an empty ds_creatorid, which the select commands
            // receive along with the other params.
            if (currentUser == null) 
                { 
                queryParams.set("ds_creatorid",""); 
                }
            else
                {
                // now lets save the users id in the object
                queryParams.set("ds_creatorid",currentUser.getId());
                }
            
            // get the objects into a collection
            RowList objectData = getObjects(context, queryParams);
            
            // now get the attributes
            RowList objectAttributes = getAttributes(context, queryParams);
            
            // merge.  Then return.
            RowList objects = this.merge(context, objectData, objectAttributes);
            return(objects);
            }
        else
            {
            throw new Exception("Current user not authorized to access this datastore");
            }
        }
    // ------------------------------------------------------------------------
    // merge
    // given the output of two selects, one from the object master table and one
    // from the attributes table then we are going to return a row list that is
    // shape like the datastore
    // 
    // @param objectRows     containing the data from c_dsobjects
    //  
    //          [ID STRING]
    //         [DATASTORE]
    //         [DESCRIPTION]
    //         [WRITEPRIVATE]
    //         [READPRIVATE]
    //         [CREATORID]
    //         [CREATED]
    //         [MODIFIED]
    //         [ROWS 100]
    //
    // @param  attributeRows containing the data from c_dsattributes
    //          [OBJECTID STRING]
    //          [ATTRIBUTE STRING
    //                 [VALUE STRING]
    //                 [ROWS 161]
    //
    // @returns  RowList containing datastore objects
    // ------------------------------------------------------------------------
    private RowList merge(   DatastoreContext context
                        ,   RowList             objectRows
                        ,   RowList             attributeRows)
                        throws Exception
        {
        // get the columns of the datastore
        RowMetadata rm = context.getDataStoreMetadata();
       
        // now lets create a row list that we will put the objects into
        RowList returnList = new RowList(rm); // the same metadata
        // if there is no data just return 
        if (objectRows == null) return(returnList);
        
        // copy over to store the object, plus all the attribute rows that match
        // it.
        int attributeIndex = 0;
        
        // now lets iterate
        for(int objectIndex = 0; objectIndex < objectRows.size(); objectIndex++)
            {
            // once we are here we are starting with the next object
            Row thisObject = returnList.createRow();
            
            // populate the object with basic detail
            this.populateObjectFromRow(thisObject,objectRows.row(objectIndex));
            
            // now lets check the attributes table to see if it contains data for
            // the current row we are looking at.
            for(;attributeIndex < attributeRows.size() 
                && 
                    attributeRows.row(attributeIndex).column("objectid").toString().trim().equals(
                                    thisObject.column("id").toString());
                attributeIndex ++)
                {
                // The merge is one forward pass with a shared cursor. It relies on both lists
                // following the same object order, with each object's attributes adjacent.
                // Example: objects A, B with attributes A/x, A/y, B/z give A {x, y} and B {z}.
                // Attributes ordered B/z, A/x give A nothing and B {z}, and A/x is never reached.
                // The objectid is trimmed before it is compared against the trimmed id.
                String attribute = attributeRows.row(attributeIndex).column("attribute").toString().trim();
                // Name and value are both trimmed, so stored padding never reaches the column
                // lookup or the result.
                String value = attributeRows.row(attributeIndex).column("value").toString().trim();
                
                // The attribute name is used directly as a column name of the datastore metadata,
                // so each attribute fills a datastore column.
                thisObject.column(attribute).set(value);
                }
            
            }
        
        // Objects without attributes are still returned, with only the base columns filled.
        return(returnList);
        }
    
    // ------------------------------------------------------------------------
    // populateObjectFromRow
    // simple method to copy across the object details from source to target
    // @param target
    // @param source
    // @return target;
    // ------------------------------------------------------------------------
    private Row populateObjectFromRow(Row object
                                    , Row row)
        {
        // The id is trimmed here, and merge compares attribute objectids against this trimmed
        // value.
        object.column("id").set(row.column("id").toString().trim());
        object.column("datastore").set(row.column("datastore").toString().trim());
        object.column("description").set(row.column("description").toString().trim());
        // The two privacy flags are stored as ints; every other column is copied as trimmed text.
        object.column("writeprivate").set(row.column("writeprivate").toInt());
        object.column("readprivate").set(row.column("readprivate").toInt());
        object.column("creatorid").set(row.column("creatorid").toString().trim());
        object.column("created").set(row.column("created").toString().trim());
        object.column("modified").set(row.column("modified").toString().trim());
        
        return(object);
        }
    // ------------------------------------------------------------------------
    // getObjects
    // e.g. reads rows from c_dsdata from the objects section
    // ------------------------------------------------------------------------
    private RowList getObjects(DatastoreContext context, Param queryParams)
                                throws Exception
        {
        // Each query opens and closes its own connection. Nothing is committed, since only selects
        // run.
        DBConnection dbConnection   = context.getDbConnection();
        try
            {
            // This relies on the select command returning a RowList; anything else raises
            // ClassCastException.
            RowList rl = (RowList)dbConnection.execute( getSelectObjectsCommand(context, queryParams)   // command to run
                                                    , context.getDBContext()    // context (will be default context)
                                                    , queryParams.toRow());    //this will be read by command
            return(rl);
            }
        finally
            {
            dbConnection.close();
            }
        }
    // ------------------------------------------------------------------------
    // getAttributes
    // e.g. reads rows from c_dsdata from the attributes section
    // ------------------------------------------------------------------------
    private RowList getAttributes(DatastoreContext context, Param queryParams)
                                throws Exception
        {
        DBConnection dbConnection   = context.getDbConnection();
        try
            {
            RowList rl = (RowList)dbConnection.execute( getSelectAttributesCommand(context, queryParams)   // command to run
                                                , context.getDBContext()    // context (will be default context)
                                                , queryParams.toRow());    //this will be read by command
            return(rl);
            }
        finally
            {
            dbConnection.close();
            }
        }
    // ------------------------------------------------------------------------
    // getSelectAttributesCommand
    // ------------------------------------------------------------------------
    private Command getSelectAttributesCommand(  DatastoreContext    context
                                            , Param             queryParams
                                            )
        throws Exception
    {
        // This must choose the same single/all scope as getSelectObjectsCommand, or merge would
        // pair objects with the wrong attribute rows.
        if (queryParams.exist("ds_id"))
            {
            return context.getSelectAttributesForObjectCommand();
            }
        else
            {
            return context.getSelectAttributesForObjectsCommand();
            }
    }
    // ------------------------------------------------------------------------
    // getSelectObjectsCommand
    // ------------------------------------------------------------------------
    private Command getSelectObjectsCommand(  DatastoreContext    context
                                            , Param             queryParams
                                            )
        throws Exception
    {
        if (queryParams.exist("ds_id"))
            {
            return context.getSelectObjectCommand();        
            }
        else
            {
            return context.getSelectObjectsCommand();
            }
    }
    
        
    }
