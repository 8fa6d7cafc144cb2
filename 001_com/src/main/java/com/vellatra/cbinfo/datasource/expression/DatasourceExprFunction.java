/*
 * Provides the expression function "Datasource", which takes a datasource name and returns an open
 * iterator over that datasource's "read" command. The name is looked up in the manager passed to
 * the constructor. A connection is opened on the datasource's endpoint, and the iterator is
 * wrapped so the connection closes with it. Any failure while looking up, connecting or reading is
 * reported through evaluationException, with the datasource name and the cause in the message.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

public class DatasourceExprFunction extends AbstractFunction {
    /**
     * Shared by every evaluation; each call looks up the datasource again, so later changes in the
     * manager are seen.
     */
    private DatasourceManager dm = null;

    public DatasourceExprFunction(DatasourceManager dm) {
        this.dm = dm;

    }

    public String getName() {
        return "Datasource";
    }

    public String getReturnType() {
        return "com.vellatra.cbinfo.datasource.interfaces.Iterator";
    }

    // ---------------------------------------------------------
    public Object evaluateUserdefined(Object[] parm, ValueInterface valueInterface) throws ExprException {
        // The cast is outside the try, so a non-String first argument fails here rather than being
        // reported through evaluationException.
        String dsName = (String)parm[0];

        try {
            Datasource ds = dm.getDatasource(dsName);
            Connection con = ds.getEndpoint().createConnection();
            Iterator iter;
            try {
                iter = con.createIterator(ds.getCommand("read"), ds.getContext(), null);
            }
            catch (Exception e) {
                // Closes the connection before rethrowing, because no wrapper exists yet to take
                // ownership of it.
                con.close();
                throw e;
            }
            // The wrapper closes the connection together with the iterator.
            return new ConnectionCloserIterator(iter, con);

        }
        catch (Exception e) {
            evaluationException("Error creating iterator for datasource '" + dsName + "'. " + e);
        }

        // Reached only when evaluationException returns instead of throwing.
        return null;
    }

}
