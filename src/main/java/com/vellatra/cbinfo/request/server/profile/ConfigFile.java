/*
 * Base for XML configuration files, adding removal tracking, logging helpers, XPath lookups and a
 * cbinfo-metadata table on top of XmlConfig. Documents come from the global document cache. The
 * first successful fetch extracts the param entries under cbinfo-metadata into a Hashtable with
 * lowercase keys and a matching Row, which addMetadata then merges into other rows. A removed
 * flag, set by remove(), makes most accessors throw through checkIfRemoved. Many methods are
 * synchronized on the instance, so fetches and metadata extraction through them do not interleave.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XmlConfig;
import com.tormeria.lib.util.StringUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ConfigFile extends XmlConfig {
	
    private static final JdafLogger logger = new JdafLogger(ConfigFile.class);
	public final static String NAME = "name";
	/**
	 * Once true, checkIfRemoved makes document, node and metadata access fail. No shown code sets
	 * it back to false.
	 */
	protected boolean isRemoved = false;
	/**
	 * Maps lowercase param names to their values. It stays null until a document fetch extracts it
	 * and is set back to null when extraction fails.
	 */
	private Hashtable cbInfoMetaData = null;
	private Row cbinfoMetadataRow = null;


	public ConfigFile(String fileName) throws Exception {
		
		super(fileName);
		
	}
	
	
	public ConfigFile() throws Exception {
	}
	
	
	public synchronized boolean isDebug(SessionState sessionState) throws Exception {
		
		// The session argument is not consulted; the result depends only on the global jdaf.debug
		// flag.
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		return param
			.getLocalBooleanValue("jdaf.debug");
		
	}
	
	
	protected synchronized void printlnDebug(SessionState sessionState, String s) throws Exception {
		
		if (isDebug(sessionState)) {
		    String className = this.getClass().getName();
		    // Strips the package, so a.b.Theme becomes Theme. With no dot, lastIndexOf gives -1
		    // and the whole name is kept.
		    className = className.substring(className.lastIndexOf('.') + 1, className.length()); 
			JdafLogger.log(10, className, s);
		}
		// Runs whether or not debug is on, so the server log gets every message and the JdafLogger
		// line is extra.
		ServerLog.logDebug(this, null, s, "");
		
	}
	
	
	public synchronized boolean isVerbose() throws Exception {
		
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		return param
			.getLocalBooleanValue("jdaf.verbose");
		
	}
	
	
	protected synchronized void println(String s) throws Exception {
		
		if (isVerbose()) {
		    String className = this.getClass().getName();
		    className = className.substring(className.lastIndexOf('.') + 1, className.length()); 
		    JdafLogger.log(9, className, s);
		}
		ServerLog.logInfo(this, null, s, s);
		
	}
	
	
	
	public synchronized void remove() throws Exception {
		isRemoved = true;
		// The flag is set before the parent removal, so it stays set even if super.remove throws.
		super.remove();
	}
	
	
	public synchronized static String getAttribute(Node node, String attributeName) throws Exception {
		
		return XMLTools2.getAttribute(node, attributeName);
		
	}
	
	
	/**
    * To get nodes base on xpath expressions.
    * @param xPathExpr
    */
    public synchronized NodeList getNodeList(String xPathExpr) throws ProfileException, Exception {

        checkIfRemoved();
        // Delegates through the document and its root element down to the Node overload, which
        // turns lookup errors into null.
        return getNodeList(getConfigDoc(), xPathExpr);
        
    }


    /**
    * To get nodes base on xpath expressions.
    * @param doc
    * @param xPathExpr
    */
    public synchronized NodeList getNodeList(Document doc, String xPathExpr) throws Exception {

        checkIfRemoved();
        return getNodeList(doc.getDocumentElement(), xPathExpr);
        
    }


    /**
    * To get a nodelist base on xpath expressions.
    * @param node
    * @param xPathExpr
    */
    public NodeList getNodeList(Node node, String xPathExpr) {

      // Unlike the other overloads, this one is not synchronized and does no removed check. Any
      // Throwable from XMLTools2 gives null, so a bad expression looks the same as no match.
      NodeList nl = null;

      try {
        
        nl = XMLTools2.getNodeList(node, xPathExpr);
      
      } catch (Throwable t) {
          // lookup errors yield null
      }

      return nl;

    }
    

    /**
    * To find a node by a given xPath expression.
    * @param xPathExpr
    */
    public synchronized Node getNode(SessionState sessionState, String xPathExpr) throws ProfileException, Exception {
      
      checkIfRemoved();
      // The session argument is unused, and a failed lookup returns null instead of throwing.
      return getNode(getConfigDoc(), xPathExpr);
    
    }


    private Node getNode(Document doc, String xPathExpr) {
    
        Node n = null;

        try {
          n = XMLTools2.getNode(doc, xPathExpr);
        } catch (Throwable t) {
          // lookup errors yield null
        }

        return n;

	}
	
	
	public synchronized long getLastModification() throws Exception {
		
		checkIfRemoved();
		File file = new File(getFilename());
		// File.lastModified returns 0 when the file is missing or unreadable, rather than
		// throwing.
		return file.lastModified();
		
	}
	
	
	synchronized public Document getConfigDoc() throws ProfileException, Exception {
		
		checkIfRemoved();
		// Metadata is extracted only on a fetch that finds the table null. Later calls skip
		// extraction while the table exists.
		Document cfgDoc = getDocument(GlobalRessources.getInstance().getDocumentCache());

			if (cfgDoc != null) {
				
			    if (cbInfoMetaData == null) {
		        	
					extractAndSetMetadata(cfgDoc);
					
					if (cbInfoMetaData == null) {
					    return null;
					}
			    }
			    
				return cfgDoc;
				
			} else {
			
				// A null document from the cache is reported as a missing file.
				throw new ProfileException(getFilename() + " could not be found", 6);
				
			}
		
	}
	
	
	synchronized public Document getConfigDocCopy() throws ProfileException, Exception {
		
		checkIfRemoved();
		// Same lazy metadata extraction as getConfigDoc, applied to the document returned by
		// getDocumentCopy.
		Document cfgDoc = getDocumentCopy(GlobalRessources.getInstance().getDocumentCache());
			if (cfgDoc != null) {
                
			    if (cbInfoMetaData == null) {
		        	
					extractAndSetMetadata(cfgDoc);
					
					if (cbInfoMetaData == null) {
					    return null;
					}
                }
			    
				return cfgDoc;
				
			} else {
			
				throw new ProfileException(getFilename() + " could not be found", 6);
				
			}
		
	}
	
	
	private String getMetadata(String name) throws Exception {
		
		checkIfRemoved();
		
		if (cbInfoMetaData == null) {
		    return null;
		}
		
		// setMetadata stores keys lowercased, so lowercasing here makes lookups case-insensitive.
		name = name.toLowerCase();
		return (String)cbInfoMetaData.get(name);

	}	
	
	
	private Enumeration getMetadataNames() throws Exception  {
		
		checkIfRemoved();
		
		if (cbInfoMetaData == null) {
		    return null;
		}
		
		return cbInfoMetaData.keys();

	}	


    public void extractAndSetMetadata(Document doc) throws Exception {
         
        // The existing table is cleared so a repeated extraction starts empty.
        if (cbInfoMetaData != null) {
        	cbInfoMetaData.clear();
        } else {
        	cbInfoMetaData = new Hashtable();
        }
    
        try {
        Node root = XMLTools2.getRootNode(doc);
        Node metadataNode = XMLTools2.getNode(root, "cbinfo-metadata");
        
        if (metadataNode != null) {
            
        	NodeList paramNodes = XMLTools2.getNodeList(metadataNode, "param");

			for (int i=0;paramNodes != null && i<paramNodes.getLength();i++) {
				Node p = paramNodes.item(i);
				String keyName = XMLTools2.getAttribute(p, "name");
				String s = XMLTools2.getNodeValue(p);

				// Params without a text value are skipped, so they get no key at all.
				if (s != null) {
				    
					StringBuilder keyValue = new StringBuilder(s);
					// Tabs become spaces in every value. Only metadata.text also turns newlines
					// into <br/>, so "a\tb\nc" becomes "a b<br/>c".
					keyValue = StringUtils.replace(keyValue, "\t", " ");
					if (keyName.equalsIgnoreCase("metadata.text")) {
					    keyValue = StringUtils.replace(keyValue, "\n", "<br/>");
					}
					setMetadata(keyName, keyValue.toString());
				}
			}
        }
        } catch (Exception e) {
        	// A failed extraction leaves no partial metadata, so the next call extracts again
        	cbInfoMetaData = null;
        	cbinfoMetadataRow = null;
        	throw e;
        }
		
		Enumeration en = getMetadataNames();
		
		if (en != null) {
		    
			Vector keys = new Vector();
			RowMetadata rm = new RowMetadata(0);
			
        	while (en.hasMoreElements()) {
        	    
        		String key = (String)en.nextElement();
        		if (!keys.contains(key)) {
					rm.add(new ColumnMetadata(key.toLowerCase(), 5));
        		}
        	}
			
        	// Builds a Row named metadata with one column per key, each set from the table. With
        	// no keys, whatever Row an earlier extraction left is kept.
        	if (rm.size() > 0) {
        	    
				cbinfoMetadataRow = rm.createRow();
				cbinfoMetadataRow.setName("metadata");
				for (int i=0;i<rm.size();i++) {
					String name = rm.column(i).getName(); 
					cbinfoMetadataRow.column(name).set(getMetadata(name));
				}
        	}
		}
    
    }
    
    
    public RowMetadata getCBInfoMetadataRM() {
        
        if (cbinfoMetadataRow != null) {
        	return cbinfoMetadataRow.getMetadata();
        }
        
        return null;
    
    }
    
    
    public Row getCBInfoMetadataRow() {
        return cbinfoMetadataRow;
    }
    
    
    private void setMetadata(String name, String value) throws ProfileException {
    
        if (name == null) {
			// Null names are rejected, while null values are stored as the empty string.
			throw new ProfileException("Name cannot be null");
        }
        if (value == null) {
        	value = "";
        }
        
        name = name.toLowerCase();

        // A repeated name, in any mix of case, throws. During extractAndSetMetadata this aborts
        // extraction and clears both the table and the row.
        if (cbInfoMetaData.containsKey(name)) {
        	throw new ProfileException("Name '" + name + "' already exists");
        }
        
        cbInfoMetaData.put(name, value);
    
    }




    public Row addMetadata(Row inputRow) throws Exception {
    
        if (cbinfoMetadataRow != null) {
        	// Composes the caller's row with the metadata columns and keeps the caller's row name.
        	// Without metadata the input row is returned unchanged.
        	Row r = Row.compose(inputRow, cbinfoMetadataRow);
        	r.setName(inputRow.getName());
        	return r;
        }
        
        return inputRow;
    
    }
    
    
	protected void setIsRemoved() {
	
		isRemoved = true;
	
	}
	
	
	public boolean isRemoved() {
	
		return isRemoved;
	
	}
	
	
	protected void checkIfRemoved() throws Exception {
	
		if (isRemoved) {
		
			// Thrown as a plain Exception, not a ProfileException, so catch blocks for
			// ProfileException will not see it.
			throw new Exception("The configuration file '" + getFilename() + "' is temporarily invalid - maybe caused by reloading");
		
		}
	
	}
	
}
