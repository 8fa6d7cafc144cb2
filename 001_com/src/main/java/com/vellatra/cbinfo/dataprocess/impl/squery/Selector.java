/*
 * Wraps one Input built from an XML node and passes iterator requests and coordinate system access
 * through to it. The constructor delegates to Input.create. After remove releases that input,
 * getSrs returns null and setSrs does nothing.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

public class Selector {
    
    private Input input=null;
    
    public Selector(Node xmlConfig) throws Exception{
        try {
            input=Input.create(xmlConfig);
        } catch (Exception e) {
            // The rethrown exception carries a prefixed message but keeps the original stack
            // trace, so the failing location still shows.
            Exception newE = new Exception("Error in selector. " + e);
            newE.setStackTrace(e.getStackTrace());
            throw newE;
        }
    }
    
    protected void finalize() throws Throwable{            
        try{
          remove();
        }finally{
          super.finalize();
        }
    }

    
    public Iterator getIterator(Row inputRow,DatasourceManager dm) throws Exception{
            return input.getIterator(inputRow,dm);
    }
    
    /**
     * Clearing the field makes a second call a no-op, which matters because finalize also calls
     * remove.
     */
    public void remove()throws Exception{
        if (input!=null) {
            input.remove();
            input=null;
        }
    }

    public String getSrs() {
        if (input!=null) {
            return input.getSrs();
        }
        return null;
    }

    public void setSrs(String srs) {
        if (input!=null) {
            input.setSrs(srs);
        }
    }
}
