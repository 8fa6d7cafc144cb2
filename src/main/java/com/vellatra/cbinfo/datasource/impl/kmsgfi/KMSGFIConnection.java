/*
 * Turns a row of parameter values into a query string on the configured endpoint URL and opens a
 * URLConnection to it. getURLConnection merges caller values over the defaults given at
 * construction. execute and createIterator pass this connection, the context and the input to a
 * KMSGFIReadNativeCommand, and createIterator wraps the returned RowList in a KMSGFIIterator.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgfi;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.kmsgfi.command.KMSGFIReadNativeCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Implements Connection and is responsible for communicating with the specified
 * endpoint.
 * 
 */
public class KMSGFIConnection implements Connection {

    private String  endpointURL   = null;
    private Row     defaultValues = null;

    /**
     * 
     * 
     * @param endpointUrl
     * @param defaultValues
     * @throws Exception
     */
    public KMSGFIConnection(String endpointUrl, Row defaultValues) throws Exception {
        endpointURL = endpointUrl;
        this.defaultValues = defaultValues.copy().toRow();
    }

    /**
     * Destructor that will try to perform proper closing of connection.
     * 
     * @throws Throwable
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Nothing is held open between calls: each URLConnection is created per call by
     * getURLConnection and returned to the caller, who owns it.
     */
    public void close() throws Exception {
    }

    public void beginTransaction() throws Exception {
    }

    public void commitTransaction() throws Exception {
    }

    public void rollbackTransaction() throws Exception {
    }

    public Object execute(Command command, Object context, Object input) throws Exception {
        // Casts without checking, so a command of another type or a context that is not a
        // KMSGFIContext fails with ClassCastException, unlike createIterator, which checks the
        // command type first.
        return (RowList) ((KMSGFIReadNativeCommand) command).execute(this, (KMSGFIContext) context, input);
    }

    public Iterator createIterator(Command command, Object context, Object input) throws Exception {
        if (!(command instanceof KMSGFIReadNativeCommand)) throw new Exception("Only KMSGFICommand objects supported");
        if (input != null)
            if (!(input instanceof Row)) throw new Exception("Only Row objects supported");

        KMSGFIReadNativeCommand c = (KMSGFIReadNativeCommand) command;
        RowList rl = (RowList) c.execute(this, (KMSGFIContext) context, input);
        Iterator iter = new KMSGFIIterator(rl);

        // With a null context the plain iterator is returned. Otherwise the context must be a
        // StandardDatasourceContext, which may wrap the iterator using the input row.
        if (context != null) {
            StandardDatasourceContext ct = (StandardDatasourceContext) context;
            iter = ct.composeIterator(iter, (Row) input);
        }

        return iter;
    }

    public URLConnection getURLConnection(Row values) throws Exception {

        // Starts from the defaults and lays the caller's values over them by column name, so a
        // caller value such as x=2 replaces any default x, while defaults the caller leaves out
        // still reach the query.
        Row r = defaultValues.copy().toRow();
        r.copyValuesByColumnNamesIfNotNull(values);

        StringBuffer sb = null;
        // Parameters appear in the column order of the defaults row and only non-null columns are
        // sent; the buffer is created on the first one so '&' goes only between pairs, e.g.
        // request=GetFeatureInfo&x=2.
        for (int i = 0; i < r.getMetadata().size(); i++) {
            Column col = r.column(i);
            if (!col.isNull()) {
                String name = col.getName();
                // Only values are URL-encoded as UTF-8; column names are appended as they are.
                String value = URLEncoder.encode(col.toString(), "UTF-8");

                if (sb == null) {
                    sb = new StringBuffer();
                } else {
                    sb.append("&");
                }

                sb.append(name);
                sb.append("=");
                sb.append(value);
            }
        }

        URL httpURL = new URL(endpointURL + "?" + sb.toString());
        URLConnection conn = httpURL.openConnection();
        return conn;
    }
}
