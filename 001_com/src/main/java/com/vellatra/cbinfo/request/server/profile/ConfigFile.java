/*
 * Wraps an XmlConfig document fetched through the shared global document cache and answers XPath
 * lookups against it. The first successful getConfigDoc or getConfigDocCopy also reads the params
 * under cbinfo-metadata into a table keyed by lower-cased name. It builds a Row from that table,
 * and addMetadata appends that Row to other rows. A removal flag makes every method that calls
 * checkIfRemoved throw until the object is discarded. Most public methods are synchronized on the
 * instance, so metadata extraction and document access do not interleave for one file.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XmlConfig;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Denne klasse indeholder en metode til at 
 * hente en navngivet node samt attributter.
 */
public abstract class ConfigFile extends XmlConfig {
  /**
   * Attribute of each param element that holds its metadata key.
   */
  public static final String NAME = "name";
  
  /**
   * Set by remove() or setIsRemoved(); once true, every method that calls checkIfRemoved throws.
   */
  protected boolean isRemoved = false;
  /**
   * Metadata values keyed by lower-cased name; null until the first successful extraction, and
   * null again after a failed one.
   */
  private Hashtable cbInfoMetaData = null;
  /**
   * Row with one column per metadata key, filled from cbInfoMetaData; stays null when the file has
   * no params.
   */
  private Row cbinfoMetadataRow = null;

  /**
   * @param fileName Navnet paa filen der skal indlaeses.
   */
  public ConfigFile(String fileName) throws Exception {
    super(fileName);
  }

  public ConfigFile() throws Exception {
    super();
  }

  /**
   * Reads the global jdaf.debug flag; the session argument is not consulted.
   */
  public synchronized boolean isDebug(SessionState sessionState) throws Exception {
    CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
    return param.getLocalBooleanValue("jdaf.debug");
  }

  protected synchronized void printlnDebug(
    SessionState sessionState,
    String s)
    throws Exception {
    if (isDebug(sessionState)) {
      String className = getClass().getName();
      // Keeps only the simple class name, so com.a.b.IncludeFile becomes IncludeFile; for a name
      // without dots, lastIndexOf gives -1 and the whole name is kept.
      className = className.substring(className.lastIndexOf('.') + 1, className.length());

      System.out.println("[" + className + "] " + s);
    }
    // The message goes to ServerLog whether or not the console echo above ran.
    ServerLog.logDebug(this, null, s, "");
  }
  
  public synchronized boolean isVerbose() throws Exception{
  CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
    return param.getLocalBooleanValue("jdaf.verbose");
  }
  
  /**
   * Console echo depends on jdaf.verbose, but the message is always logged to ServerLog as info.
   */
  protected synchronized void println(String s) throws Exception {
    if (isVerbose()){
      String className = getClass().getName();
      className = className.substring(className.lastIndexOf('.') + 1, className.length());
      System.out.println("[" + className + "] " + s);
    }
    ServerLog.logInfo(this, null, s, s);
  }

  public synchronized void remove() throws Exception {
    isRemoved = true;
    // The flag is set before the superclass removal, so later calls that go through checkIfRemoved
    // are rejected.
    super.remove();
  }

  public static synchronized String getAttribute(Node node, String attributeName) throws Exception{
        return XMLTools2.getAttribute(node, attributeName);
  }

  public synchronized NodeList getNodeList(String xPathExpr) throws ProfileException,Exception{
        checkIfRemoved();
        return getNodeList(getConfigDoc(), xPathExpr);

  }
  public synchronized NodeList getNodeList(Document doc, String xPathExpr) throws Exception{
        checkIfRemoved();
        return getNodeList(doc.getDocumentElement(), xPathExpr);

  }
  /**
   * Not synchronized and makes no removal check; any Throwable from the lookup is swallowed and
   * null returned, so callers must test for null.
   */
  public NodeList getNodeList(Node node, String xPathExpr) {
  NodeList nl=null;
    try {
      nl = XMLTools2.getNodeList(node, xPathExpr);
    } catch (Throwable t) {
    }

    return nl;
  }

  /**
   * The session argument is not used; a failed XPath lookup yields null rather than an exception.
   */
  public synchronized Node getNode(SessionState sessionState, String xPathExpr) throws ProfileException, Exception {
    checkIfRemoved();

    return getNode(getConfigDoc(), xPathExpr);
  }

  private Node getNode(Document doc, String xPathExpr) {
  Node n=null;
    try {
      n = XMLTools2.getNode(doc, xPathExpr);
    } catch (Throwable t) {
    }

    return n;
  }

  public synchronized long getLastModification() throws Exception {
    checkIfRemoved();

    File file = new File(getFilename());
    // File.lastModified returns 0 for a missing or unreadable file, so no exception signals
    // absence.
    return file.lastModified();
  }

  /**
   * Fetches the document through the shared cache and, when the metadata table is still null,
   * fills it; a null document from the cache ends in ProfileException code 6.
   */
  public synchronized Document getConfigDoc() throws ProfileException, Exception {
    checkIfRemoved();

    Document cfgDoc = getDocument(GlobalRessources.getInstance().getDocumentCache());
    if (cfgDoc != null) {

        if (cbInfoMetaData == null) {
          extractMetadata();
          // Returns null instead of the document if the table is still null after extraction.
          if (cbInfoMetaData == null) {
            //FATAL ERROR - Should never happen - a timing like erro is suspected
            return null;
          }
        }
   return cfgDoc;

    }

    throw new ProfileException(getFilename() + " could not be found", 6);
  }
  
  public synchronized Document getConfigDocCopy() throws ProfileException, Exception {
    checkIfRemoved();

    // Same flow as getConfigDoc but on a copy from the cache; extraction itself still reads the
    // document via getConfigDoc.
    Document cfgDoc = getDocumentCopy(GlobalRessources.getInstance().getDocumentCache());
    if (cfgDoc != null) {

        if (cbInfoMetaData == null) {
          extractMetadata();
          if (cbInfoMetaData == null) {
            //FATAL ERROR - Should never happen - a timing like erro is suspected
            return null;
          }
        }
   return cfgDoc;

    }
    
    throw new ProfileException(getFilename() + " could not be found", 6);
  }

  /**
   * Lookup is case-insensitive because keys are stored lower-cased, so Owner finds owner.
   */
  private String getMetadata(String name) throws Exception{
    checkIfRemoved();

    if (cbInfoMetaData == null) return null;
    name = name.toLowerCase(); 

    return (String) cbInfoMetaData.get(name);
  }

  private Enumeration getMetadataNames() throws Exception{
    checkIfRemoved();

    if (cbInfoMetaData == null) return null;

    return cbInfoMetaData.keys();
  }

  private void extractMetadata() throws Exception{
    // The table is made non-null before getConfigDoc is called below, so that nested call sees a
    // table and does not re-enter extraction.
    if (cbInfoMetaData != null) cbInfoMetaData.clear();
    else cbInfoMetaData = new Hashtable();

    try {
      Document doc = getConfigDoc();
      Node root = XMLTools2.getRootNode(doc);

      Node metadataNode = XMLTools2.getNode(root,"cbinfo-metadata");
      if (metadataNode != null) {
        NodeList paramNodes = XMLTools2.getNodeList(metadataNode,"param");
        for (int i=0;paramNodes != null && i < paramNodes.getLength();i++){
          Node p = paramNodes.item(i);
          String keyName = XMLTools2.getAttribute(p, NAME);
          String keyValue = XMLTools2.getNodeValue(p);
          setMetadata(keyName,keyValue);
        }
      }
    } catch (Exception e) {
      // Clearing both fields before rethrowing lets the next getConfigDoc retry extraction from
      // scratch.
      cbInfoMetaData = null;
      cbinfoMetadataRow = null;
      throw e;
    }

    // Column order follows Hashtable enumeration, which is unspecified, so it is not stable
    // between runs.
    Enumeration en = getMetadataNames();
    if (en != null){
      Vector keys = new Vector();
      RowMetadata rm = new RowMetadata(0);

      while (en.hasMoreElements()){
        String key = (String) en.nextElement();
        if (keys.contains(key)) continue; //Duplikate ikke tilladt
        rm.add(new ColumnMetadata(key.toLowerCase(),5));
      }

      if (rm.size() > 0) {
        cbinfoMetadataRow = rm.createRow();
        for (int i=0;i < rm.size();i++){
          String name = rm.column(i).getName();
          // Column names are the lower-cased keys, so getMetadata finds each value.
          cbinfoMetadataRow.column(name).set(getMetadata(name));
        }
      }

    }

  }
  
  public RowMetadata getCBInfoMetadataRM(){
    if (cbinfoMetadataRow != null) return cbinfoMetadataRow.getMetadata();
    else return null;
  }


  public Row getCBInfoMetadataRow(){
    return cbinfoMetadataRow;
  }

  private void setMetadata(String name, String value) throws ProfileException{
    if (name == null) throw new ProfileException("Name cannot be null");
    if (value == null) value = "";

    name = name.toLowerCase();

    // Names are compared after lower-casing, so params named Owner and owner make the second one
    // fail.
    if (cbInfoMetaData.containsKey(name)) throw new ProfileException("Name " + name + " already exists");

    cbInfoMetaData.put(name,value);
  }

  /**
   * With metadata present, Row.compose combines the input row with the metadata row, and the
   * result keeps the input row's name; otherwise the input row comes back unchanged.
   */
  public Row addMetadata(Row inputRow) throws Exception{
    if (cbinfoMetadataRow != null){
      Row r = Row.compose(inputRow,cbinfoMetadataRow);
      r.setName(inputRow.getName());
      return r;
    }
    return inputRow;
  }

  protected void setIsRemoved(){
    isRemoved = true;
  }

  public boolean isRemoved(){
    return isRemoved;
  }

  protected void checkIfRemoved() throws Exception{
    if (isRemoved) throw new Exception("This configurationsfile '" + getFilename() + "' is temporary invalid - maybe caused by reloading");
  }

}
