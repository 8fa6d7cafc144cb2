package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.DocumentCache;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles a property file as a temporary table.
 * 
 * The XML file must have the following format:
 * <code>
 * <properties>
 *      <entry key='host'>localhost</entry>              
 *      <entry key='user'>Kermit</entry>                 
 * </properties>
 * </code>
 */
public class XmlPropertyFileTable extends RowListTable {
	private static final String ENTRIES							= "entry";
	private static final String PROPERTIES						= "properties";
	private static final String KEY								= "key";
	private static final String VALUE							= "value";
	private String 						filename				= null;
	private boolean						isLoaded				= false;
	/**
	 * Together with isLoaded = false, this forces the first reload() to load the document.
	 */
	private long						documentVersion			= -1;
	private DocumentCache				docCache				= null;
	
	/**
	 * Constructor
	 * @param tableNode	The "properties" node
	 */
	public XmlPropertyFileTable(Node tableNode) throws Exception{
		filename		= null;
		docCache		= null;
		reload(tableNode);
	}
	
	/**
	 * Constructor
	 * @param docCache The DocumentCache
	 * @param filename Filename of the XML file
	 */
	public XmlPropertyFileTable(DocumentCache docCache, String filename) throws Exception {
		this.filename	= filename;
		this.docCache	= docCache;
		reload();
	}
	
	/**
	 * Gets the RowList and reloads the RowList if the XML file has been modified
	 * @return RowList
	 */
	public RowList getRowList() throws Exception {
		// Tables built from a node have no filename and skip the cache check.
		if (filename != null) {
			reload();
		}
		return super.getRowList();
	}
	
	/**
	 * Reloads the table
	 */
	public void reload() throws Exception {
		long vers = docCache.getDocumentVersion(filename);
		// Reloads on any change in the cached version, or on the first call.
		if (documentVersion != vers || !isLoaded) {
			// Clears rows and metadata so reload(Node) fills a new list.
			remove();
			Document doc = docCache.getDocument(filename);
			Node tableNode = XMLTools2.getNode(doc, PROPERTIES);
			reload(tableNode);
			// Stored only after a successful load, so a failure is retried on the next call.
			documentVersion = docCache.getDocumentVersion(filename);
		}
	}
	
	/**
	 * Reloads the table
	 * @param node The "properties" node
	 */
	public void reload(Node node) throws Exception {
		// The schema is fixed at two columns, key and value, built the same way as in
		// PropertyFileTable.
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(KEY, 	5));
		rm.add(new ColumnMetadata(VALUE, 	5));
		
		setRowMeta(rm);
		
		// This must follow setRowMeta because the base class builds the list from the current
		// metadata.
		RowList rl = super.getRowList();
		// Each entry element becomes one row, with the key taken from its key attribute and the
		// value from its text. Repeated keys give repeated rows, unlike java.util.Properties,
		// which keeps one.
		NodeList rowNL = XMLTools2.getNodeList(node, ENTRIES);
		for (int i=0; rowNL!=null && i<rowNL.getLength(); i++) {
			Row r = rl.createRow();
			Node n    = rowNL.item(i);
			String name  = XMLTools2.getAttribute(n, KEY);
			String value = XMLTools2.getNodeValue(n);
			r.column(KEY).set(name);
			r.column(VALUE).set(value);
		}
		isLoaded = true;
	}
	
}
