/*
 * Connection that serves read requests from a geokey SOAP service facade for one login, password
 * and spatial reference system. createIterator checks the command, context and input types, opens
 * the facade on first use and asks the context's function for an array of value objects. It
 * records the call's duration in a global statistic, wraps the array in a KMSGKIterator and lets
 * the context combine that iterator with the input row. execute drains such an iterator into a
 * RowList, and the transaction methods have empty bodies.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.command.KMSGKReadCommand;
import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func.IGKfunction;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeService;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeServiceLocator;

import javax.xml.rpc.ServiceException;

public class KMSGKConnection implements Connection {
    private String login = null;
    private String password = null;
    private String srs = null;
    private IGeoKeysFacadeService service = null;
    private IGeoKeysFacadeImpl geoKeysFacade = null;


    public KMSGKConnection(String login, String password, String srs) throws Exception {
        this.login = login;
        this.password = password;
        this.srs = srs;
    }


    /**
     * Runs close first, then super.finalize in the finally block, so superclass finalization
     * happens even if close throws.
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }


    @Override
    public void close() throws Exception {
        geoKeysFacade = null;
        service = null;
        login = null;
        password = null;
        srs = null;
    }


    /**
     * Guarded by service being null, so the locator and facade are built on the first
     * createIterator call and reused by every later call on this connection.
     */
    private void openGeoKeysFacade() throws ServiceException {
        if (service == null) {
            service = new IGeoKeysFacadeServiceLocator();
            geoKeysFacade = service.getgeokeys();
        }
    }


    /**
     * All three transaction methods are empty, so the begin and commit calls around execute in
     * Test have no effect on the service call.
     */
    @Override
    public void beginTransaction() throws Exception {
    }

    @Override
    public void commitTransaction() throws Exception {
    }

    @Override
    public void rollbackTransaction() throws Exception {
    }


    @Override
    public Object execute(Command command, Object context, Object input) throws Exception {
        Iterator iter = createIterator(command, context, input);
        RowList rl = null;

        //....................
        // Tøm iterator
        //....................
        if (iter != null) {
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                if (r != null) {
                    if (rl == null) {
                        rl = r.getMetadata().createRowList();
                    }
                    rl.add(r);
                }
            }
            iter.close();
            iter = null;
        }
        System.out.println("ZZZ: KMSGKConnection.execute called");
        return rl;
    }


    @Override
    public Iterator createIterator(Command command, Object ocontext, Object oinput) throws Exception {
        if (!(command instanceof KMSGKReadCommand)) {
            throw new Exception("Only KMSGKCommand objects supported");
        }
        if (!(ocontext instanceof KMSGKContext)) {
            throw new Exception("Only KMSGKContext objects supported");
        }
        if (oinput != null && !(oinput instanceof Row)) {
            throw new Exception("Only Row objects supported");
        }

        //........................................
        // Kald funktionsimplementeringen
        //........................................
        KMSGKContext kmsGKContext = (KMSGKContext) ocontext;
        IGKfunction fnc = kmsGKContext.getFunction();
        Iterator iter;
        openGeoKeysFacade();

        // The stat is updated in finally, so failed calls are counted too. Elapsed is in seconds,
        // e.g. 1500 ms becomes 1.5.
        long start = System.currentTimeMillis();
        Object vo[] = null;
        try {
            vo = fnc.getVO(geoKeysFacade, srs, login, password, (Row) oinput);
        }
        finally {
            double elapsed = ((double) (System.currentTimeMillis() - start)) / 1000.0;
            GlobalRessources.getInstance().updateStat("stat.kmsgeokey.execute", elapsed);
        }
        // If getVO returns null, the iterator's hasNext is false at once and execute returns null.
        iter = new KMSGKIterator(fnc, vo);

        //........................................
        // Komponer med input
        //........................................
        if (iter != null) {
            // The context receives the same input row, and whatever iterator it returns is what
            // callers get.
            iter = kmsGKContext.composeIterator(iter, (Row) oinput);
        }
        return iter;
    }
}
