/*
 * Runs one configured spatial query outside a server and prints its hits. It points the global
 * resources at a web root, reloads them, creates a session, loads the process manager for a query
 * file and fetches the named query process. An input row holding a WKT point and a distance is
 * executed, and the hits are read either from a collection saved in the session or from the
 * returned array, as persistResponse selects. Each target is printed by traverseTarget, and the
 * session is removed at the end.
 */
package com.vellatra.cbinfo.test;

import com.vellatra.cbinfo.dataprocess.configuration.ProcessManager;
import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class SQTest {

    /**
     * Selects which of the two result-reading branches in main runs.
     */
    private static boolean persistResponse=true;
    private static final String LAYARSAVENAME_FORMATTED="layarsavename_formatted";
    private static String WWWROOT="c:\\cbkort\\sites\\webkort\\wwwroot";
    private static String QUERYFILE=WWWROOT+"\\WEB-INF\\config\\queries\\custom\\demo01\\layartest.xml";
    private static String QUERY="hgf-wkt";
    
    public static void main(String[] args) throws Exception {

        GlobalRessources gr=GlobalRessources.getInstance();
        gr.setRootDir(WWWROOT);
        gr.reloadIfNeeded();
        
        // A session is needed
        CBInfoServerSession ses=new CBInfoServerSession();
        // The session returned by the manager replaces the local one; the persisted branch reads
        // results back from it and main removes it by id at the end.
        ses=CBInfoSessionManager.getInstance().createSession(ses, false);
        ProcessManager pm=gr.getSpatialQueryManager(QUERYFILE);
        
        
        SpatialQueryProcess sq=(SpatialQueryProcess)pm.getProcess(QUERY);
        
        RowMetadata rm=new RowMetadata(0);
        rm.add(new ColumnMetadata("wkt",5));
        rm.add(new ColumnMetadata("distance",5));
        
        Row inputRow=rm.createRow();
        inputRow.column("wkt").set("POINT(717034 6173766)");
        
        inputRow.column("distance").set("10");
        
        if (persistResponse) {
        
            // Passing the collection name makes the results land in the session, where the loop
            // below reads each stored element by index.
            sq.execute(inputRow, null, null, "2", ses, false, null, null, null,LAYARSAVENAME_FORMATTED,"skip-line",false);
            
            for(int i=0;i<ses.getPCollectionElmCount(LAYARSAVENAME_FORMATTED);i++){
                PComposite targetResponse=ses.getPCollection(LAYARSAVENAME_FORMATTED,i,null).toPComposite();
                traverseTarget(targetResponse);
            }
        } else {

            // Same call with null in place of the collection name; here the hits come from the
            // returned array, under "targethits" in element 1.
            PComposite[] completeResponse=sq.execute(inputRow, null, null, "2", ses, false, null, null, null,null,"skip-line",false);            
            PComposite targetset=completeResponse[1].get("targethits").toPComposite();
            for(int i=0;i<targetset.size();i++){
                PComposite targetResponse=targetset.get(i).toPComposite();
                traverseTarget(targetResponse);
            }
        }
        CBInfoSessionManager.getInstance().removeSession(ses.getSessionId());
    }
    
    private static void traverseTarget(PComposite target) {

        target.get("targetname").toString();
        String displayName=target.get("targetdisplayname").toString();
        int count=target.get("count").toColumn().toInt();

        System.out.println(displayName);

        // Hits are numbered from 1 and hit i is read from position i+5 of the composite, so hit 1
        // sits at position 6 and the last at count+5.
        for (int i=1;i<=count;i++) {
  
            System.out.println("  Hit "+i+" of "+count);

            RowList hit=target.get(i+5).toRowList();
            for (int k=0;k<hit.size();k++) {
                Row r=hit.row(k);
                // Each row of a hit is printed as its label, value and format columns.
                System.out.println("    '"+r.column("label").toString()+"', '"+r.column("value").toString()+"', '"+r.column("format").toString()+"'");
            } 
        }
        
    }
    
}
