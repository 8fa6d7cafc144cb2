/*
 * Turns a PCollection stored in the caller's server session into an in-memory spatial iterator.
 * The savename, mustexist and geometrycolumn attributes set the defaults. Columns named savename,
 * saveposition and pcolid in the input row override them on each call. A stored row list is used
 * as it is, while a single row or column is wrapped into a one-row list. remove marks the object
 * so that later getIterator calls fail.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Node;

/**
 * <pcollection savename="..."/>
 * additional attributes:
 * mustexist="true"
 * geometrycolumn="shape_wkt"
 */

public class PCollectionInput extends Input {
    private static final String DEFAULT_GEOMETRYCOLUMN="shape_wkt";
    private String savename = null;
    private String geometrycolumn=null;
    /**
     * Only a mustexist value that StringUtil.isFalse accepts turns this off; a missing attribute
     * keeps it true.
     */
    private boolean savenameMustExist=true;
    private boolean isRemoved=false;
    
    public PCollectionInput(Node xmlConfig) throws Exception{
        savename = XMLTools2.getAttribute(xmlConfig, "savename");
        savenameMustExist = !StringUtil.isFalse(XMLTools2.getAttribute(xmlConfig, "mustexist"));
        geometrycolumn = XMLTools2.getAttribute(xmlConfig, "geometrycolumn");
        
        if (geometrycolumn==null) {
            geometrycolumn=DEFAULT_GEOMETRYCOLUMN;
        }
    }
    
    protected void finalize() throws Throwable{            
        try{
          remove();
        }finally{
          super.finalize();
        }
    }

    public Iterator getIterator(Row input,DatasourceManager dm) throws Exception{
        try {
            if (isRemoved) {
                throw new Exception("Target element is removed");
            }
            
            // --------------------------------------------------
            // Get stored savename
            // --------------------------------------------------
            CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(input);
            // The session is looked up from the input row, so a row without a valid sessionid
            // cannot reach any stored collection.
            if (ses==null) {
                throw new Exception("No session. 'sessionid' parameter missing or invalid.");
            }
            // The local copy shadows the field, so a per-row savename override never changes the
            // configured default.
            String savename = this.savename;

            if (input.columnExists("savename")) {
                savename=input.column("savename").toString();
            }
            // Without a saveposition column, Integer.MAX_VALUE is passed to the session lookup;
            // pcolId stays null unless the row supplies it.
            int savePosition=Integer.MAX_VALUE;
            if (input.columnExists("saveposition")) {
                savePosition=input.column("saveposition").toInt();
            }
            String pcolId=null;
            if (input.columnExists("pcolid")) {
                pcolId=input.column("pcolid").toString();
            }
            PCollection pcol = ses.getPCollection(savename, savePosition, pcolId);
            RowList rl=null;
            // A missing collection is an error unless mustexist is false. In that case the
            // iterator runs over an empty row list with no columns.
            if (pcol==null) {
                if (savenameMustExist) {
                    throw new Exception("Savename '" + savename + " does not exist.");
                }
                rl = new RowMetadata(0).createRowList();
            } else {
                if (pcol.isRowList()) {
                    rl=pcol.toRowList();
                } else if (pcol.isRow()) {
                    // A single stored row becomes a one-row list that uses the row's own metadata.
                    rl=pcol.toRow().metadata().createRowList();
                    rl.add(pcol.toRow());
                } else if (pcol.isColumn()) {
                    // A single stored column becomes one row whose only column holds the column's
                    // value.
                    RowMetadata rm = new RowMetadata(0);
                    rm.add(pcol.toColumn().getMetadata());
                    rl = rm.createRowList();
                    // add the column value as a row:
                    rl.createRow().column(0).setObject(pcol.toColumn().toObject());
                } else {
                    throw new Exception("Invalid type of the stored PCollection. Only rowlist, row and column are supported.");
                }
            }
            
            // --------------------------------------------------
            // Find the geometry column name
            // --------------------------------------------------
            String geoColumnName=this.geometrycolumn;
            // With "*", every column whose type index is 9 overwrites the name, so the last such
            // column wins. If none matches, the name stays "*".
            if (geometrycolumn.equals("*")) {
                // Try to find a geometry column!
                for (int i=0; i<rl.metadata().size(); i++) {
                    if (rl.metadata().column(i).getType().getIndex()==9) {
                        geoColumnName=rl.metadata().column(i).getName();           
                    }
                }
            }
            
            return new MEMSpatialIterator(rl,geoColumnName,false);
        } catch (Exception e) {
            // Every failure, including the removed and missing-session cases, is rethrown with
            // this prefix and the original stack trace.
            Exception e2=new Exception("Error using <pcollection> input. " + e.getMessage());
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }
    
    public void remove() throws Exception{
        // The geometry column setting is kept; only the flag and the default savename change.
        isRemoved=true;
        savename=null;
    }
}
