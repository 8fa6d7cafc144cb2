/*
 * Runs a named command of a Datasource and returns its rows as an iterator. Name/value argument
 * pairs become a parameter row, which is merged after the row taken from the evaluation context v.
 * The command's connection is bound to the returned iterator through ConnectionCloserIterator and
 * is closed here only if creating the iterator fails.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class Read extends AbstractDatasourceFunction
{
    public Read() {super("Read");}
    public Object evaluateUserdefined(Object parm[], ValueInterface v) throws ExprException
    {
        validate(parm, 2, "ds, command [, parmname1, parmvalue1 ...]");
        try
        {
            Datasource ds   = (Datasource)parm[0];
            String command  = (String)parm[1];

            //======== Create params
            Row input = null;

            // The index is advanced twice per pass, once inside for the name and once by the loop,
            // so arguments from index 2 are taken in name/value pairs; an odd count raises "No
            // value for the last parameter".
            for (int i=2; i<parm.length; i++)
            {
                String name     = (String)parm[i++];
                if (i>=parm.length) throw new Exception("No value for the last parameter");

                // Numeric values are stored as text, so 5.0 becomes "5.0", and each parameter
                // becomes a one-column string row that Row.compose appends to the others.
                String value    = parm[i] instanceof Double?""+(Double)parm[i]:(String)parm[i];
                RowMetadata rm  = new RowMetadata(0);
                rm.add(new ColumnMetadata(name, 5));
                Row r = rm.createRow();
                r.column(0).set(value);

                //----- Add
                if (input==null)
                    input = r;
                else
                    input = Row.compose(input, r);
            }

            //----- Merge v and input
            Row r = null;
            // Context columns come first and the explicit parameters after them; if either source
            // is missing, the other is used alone, and r stays null when both are missing.
            if (v!=null)
            {
                r = ValueInterfaceUtil.createRow(v);
                if (r==null)
                    r = input;
                else if (input!=null)
                    r = Row.compose(r, input);
            }
            else
            {
                r = input;
            }

            //======== Execute the command
            Command    cmd  = ds.getCommand(command);
            // An unknown command name fails before any connection is opened.
            if (cmd==null) throw new Exception("Command '"+command+"' is not defined.");
            // The connection is closed on the error path below; on success it goes to
            // ConnectionCloserIterator together with the iterator.
            Connection con  = ds.getEndpoint().createConnection();
            try
            {
                Iterator    iter = (SpatialIterator)con.createIterator(cmd, ds.getContext(), r);
                iter = new ConnectionCloserIterator(iter, con);

                return iter;
            }
            catch (Exception e)
            {
                // This also covers a failed cast to SpatialIterator, so no connection is left open
                // when createIterator's result cannot be used.
                con.close();
                throw e;
            }
        }
        catch (Exception e) {return throwException(null, e);}
    }
}
