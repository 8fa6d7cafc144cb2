/*
 * Loads datasource definitions from an XML file through a DocumentCache and reads two of them:
 * get-all with no input row, and get-single with a row holding id 2 built from a URLParam.
 * processDatasource runs a datasource's read command on a new connection and prints the id and
 * text columns of each row returned. The iterator and the connection are closed in that order in a
 * finally block, so both are released even when reading fails.
 */
package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.xml.DocumentCache;

public class Test2
{   
    public static void main(String[] args)
    throws Exception
    {
        // Create a datasource manager
        DatasourceManager dm = new DatasourceManager();
        
        DatasourceLoader dml = new DatasourceLoader();
        dml.load(dm, new DocumentCache(), "c:\\temp\\datasources.xml");
        
        // Select all rows
        processDatasource(dm.getDatasource("get-all"), null);
        
        // Select only matching row
        URLParam p = new URLParam();
        p.set("id", 2L);
        // The input row carries the single parameter id = 2 as a long; how it narrows the result
        // depends on the get-single command definition.
        Row inputRow = p.toRow();
        processDatasource(dm.getDatasource("get-single"), inputRow);
    }

    private static void processDatasource(Datasource ds, Row inputRow)
    throws Exception
    {
        Connection con = null;
        Iterator iter = null;
        
        try
        {
            System.out.println("\n***************************************************");
            System.out.println(" Processing datasource: " + ds.getName());
            System.out.println("***************************************************\n");
        
        
            Endpoint endpoint = ds.getEndpoint();
            
            Command cmd = ds.getCommand("read");
            
            Object context = ds.getContext();

            con = endpoint.createConnection();
            iter = con.createIterator(cmd, context, inputRow);
            
            
            // A null iterator is allowed: nothing is printed and only the connection is closed.
            while(iter != null && iter.hasNext())
            {
                Row r = (Row)iter.next();
                System.out.println(r.column("id").toLong() + ", " + r.column("text").toString());
            }
        }
        finally
        {
            if(iter != null) iter.close();
            if(con != null) con.close();
        }
    }
}
