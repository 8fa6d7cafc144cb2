/*
 * Reads SFS table data sources from the XML file named by the cbinfo.sfs.config parameter and
 * fetches a session user's SFS permissions from a REST service. execute answers only
 * "get-datasources", ignoring case, returning a RowList named "sfsdatasources" with an id and a
 * name for each tabledatasource element; the static helpers can also be called directly. The
 * config document is read through the global document cache. Permissions come back as a set of
 * trimmed lower-case names, or as the single wildcard "*" when the service reports the
 * authentication model "none".
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SFSHandler implements RequestHandlerInterface {
    // strings
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String SFSDATASOURCES = "sfsdatasources";
    // logger
    private final static JdafLogger logger = new JdafLogger(SFSHandler.class);
 
    @Override
    public PCollection execute(SessionState profile, SimpleRequest req, PCollection lastResult) throws Exception {
        PCollection output = null;
 
        if (isOperation(req, "get-datasources")) {
            // Get Datasources
            output = getSFSTableDatasources();
            return output;
        }
 
        // Every other operation name throws, with the name in the message.
        throw new Exception("Unknown operation: " + req.getOperationName());
    }
 
    private boolean isOperation(SimpleRequest req, String operationName) {
        return req.getOperationName().equalsIgnoreCase(operationName);
    }
 
    /**
     * Retrieve information of SFS table data sources from config file.
     * @return
     *          Rowlist with the following columns: 
     *              id, name
     *              containing id and name of the table
     * @throws Exception
     */
    public static PCollection getSFSTableDatasources() throws Exception {
        String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam()
                                .getLocalStringValue("cbinfo.sfs.config");
        // A missing config file throws here, whereas sfsTableDatasourceExist returns false in the
        // same case.
        if (!new File(sfsConfigFile).exists())
            throw new Exception("SFS configfile '"+ sfsConfigFile +"' does not exist.");
       // create layout
       RowMetadata rm = new RowMetadata(0);
       rm.add(new ColumnMetadata(ID, 5));
       rm.add(new ColumnMetadata(NAME, 5));
       // get configfile
       Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(sfsConfigFile);
       // get all tabledatasources
       NodeList nl = XMLTools2.getNodeList(doc, "//tabledatasource");
       // create rowlist & add rows
       RowList rl = rm.createRowList(SFSDATASOURCES);
       // A null node list leaves the RowList empty instead of failing.
       for (int i = 0; nl != null && i < nl.getLength(); i++) {
           Node n = nl.item(i);
           String id = XMLTools2.getAttribute(n, "id");
           String name = XMLTools2.getAttribute(n, "name");
           Row r = rl.createRow();
           r.column(ID).set(id);
           r.column(NAME).set(name);
       }
       return rl;
   }
 
    /**
     * Check if datasourceName is defined as a tabledatasource in the config file.
     * @param datasourceName
     * @return
     * @throws Exception
     */
   public static boolean sfsTableDatasourceExist(String datasourceName) throws Exception {
       String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam()
                                .getLocalStringValue("cbinfo.sfs.config");
       // A missing config file answers false rather than throwing.
       if (!new File(sfsConfigFile).exists()) return false;
       // a quote would break out of the XPath literal
       if (datasourceName != null && datasourceName.indexOf('"') >= 0) return false;
       // get configfile
       Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(sfsConfigFile);
       // get all tabledatasources
       NodeList nl = XMLTools2.getNodeList(doc, "//tabledatasource[@id=\""+ datasourceName +"\"]");
       // True as soon as at least one element carries that id.
       return nl != null && nl.getLength() > 0;
   }
 
   public static HashSet<String> getSFSPermissions(String sessionid) throws Exception{
       String sfsRestUrl=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.sfs.rest.url.internal");
       CBInfoServerSession ses= CBInfoSessionManager.getInstance().getSession(sessionid);
       // The session id must belong to a session known to the session manager, otherwise this
       // throws.
       if (ses==null) throw new Exception ("Session id '"+sessionid+"' not valid");
       
       CBInfoPMPrincipalInterface cbPrincipal=ses.getPrincipal();
       // The principal's "_ticket" attribute is sent as the Ticket header only when it is set.
       String ticket=cbPrincipal.getAttribute("_ticket");
       
       Properties headers =new Properties();
       headers.put("Accept","application/xml");
       if (ticket!=null) headers.put("Ticket",ticket);
       
       // Debug output is on when either jdaf.verbose or jdaf.debug is true.
       boolean debug = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose")
           || GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.debug");
       // The permissions are read from the "/globalconfig" resource under the internal SFS REST
       // URL, requested as XML with UTF-8.
       String response=HttpUtil.getXml(sfsRestUrl+"/globalconfig", headers, null, "utf-8",debug);
       
       if (response==null)throw new Exception("No response from SFS globalconfig");
       
       HashSet <String> permissions=new HashSet <String>();
       Document doc=XMLTools2.createDomDocument(response);
       
       String authenticationModel=XMLTools2.getNodeValue(doc, "//authenticationModel");
       
       // "none", after trimming and ignoring case, grants the wildcard "*" and skips every
       // permission element.
       if( authenticationModel!=null && authenticationModel.trim().equalsIgnoreCase("none")) permissions.add("*");
       else{
           NodeList nl=XMLTools2.getNodeList(doc, "//permission");

           for (int i=0; nl!=null && i< nl.getLength();i++ ){
               Node n=nl.item(i);
               if (n!=null){
                   String permission =XMLTools2.getNodeValue(nl.item(i));
                   // Blank values are skipped and the rest are trimmed and lowercased, so " Read "
                   // becomes "read" and duplicates collapse in the set.
                   if( permission!=null && !permission.trim().equals("")) permissions.add(permission.trim().toLowerCase());
               }
           }
       }
       return permissions;
   }
   
}
