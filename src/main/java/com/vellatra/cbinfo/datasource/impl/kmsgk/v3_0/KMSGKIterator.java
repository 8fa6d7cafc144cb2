/*
 * Iterator that turns the service's value-object array into rows one at a time. For each element
 * it creates an empty row from the function's output metadata and lets the function parse the
 * element into it. pos marks the next element, and close clears the array so hasNext then returns
 * false.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func.IGKfunction;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

public class KMSGKIterator implements Iterator {
    private Object vo[] = null;
    private IGKfunction fnc = null;
    private int pos = 0;

    public KMSGKIterator(IGKfunction fnc, Object vo[]) throws Exception {
        this.fnc = fnc;
        this.vo = vo;
    }


    public void close() throws Exception {
        if (vo != null) {
            for (int i = 0; i < vo.length; i++) {
                vo[i] = null;
            }
        }
        vo = null;
        fnc = null;
        pos = 0;
    }


    public boolean hasNext() throws Exception {
        return ((vo != null) && (pos < vo.length));
    }


    /**
     * Past the end this returns null rather than throwing, and pos is not advanced.
     */
    public Object next() throws Exception {
        if (!hasNext()) {
            return null;
        }

        // A null element stops iteration with its index, e.g. a null vo[2] gives an error naming
        // object no 2, and pos stays at 2.
        if (vo[pos] == null) {
            throw new Exception("KMSGK2Iterator2: Error reading object no " + pos + ". Object is null");
        }

        Row r = fnc.getOutputRowMetadata().createRow();
        fnc.parse(vo[pos], r);
        pos++;
        return r;
    }


    /**
     * Only rewinds pos; after close vo is null, so no rows come back.
     */
    public void reset() throws Exception {
        pos = 0;
    }
}
