/*
 * Answers an environment-variables request by copying every entry of the process environment from
 * System.getenv into a two-column row list (Variable, Value), one row per variable, with the list
 * named after the request's operation.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Map;
import java.util.Set;

/** 
 * Function to display environment variables.
 *
 * @see java.lang.System#getenv
 */

public class SystemEnvironment  extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    { 
        ColumnMetadata cm[] = new ColumnMetadata[2];
        cm[0] = new ColumnMetadata("Variable",5);
        cm[1] = new ColumnMetadata("Value",5);
        RowMetadata rm = new RowMetadata(req.getOperationName(),cm);
        RowList rl = rm.createRowList();

        Map<String,String> env = System.getenv();
        Set<String> keys = env.keySet();
        // Rows follow the iteration order of the key set of the map from System.getenv, so their
        // order is not guaranteed.
        for (String key : keys)
        {
            String value = env.get(key);
            RowListUtils.addRow(rl, new String[] {key,value});
        }
        return rl;
    }
    
}
