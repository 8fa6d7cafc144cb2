package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.FileWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles a XML file as a temporary table.
 * 
 * The XML file must have the following format:
 * <code>
 * <table>
 *    <metadata>
 *       <column1>int</column1> 						 --> name is the column name, content is type
 *       <column2>double</column2>
 *       <column3>double</column3>
 *    </metadata>
 *    <row>											 --> attributes confer to the metadata
 *  	 <column1>12</column1>
 *       <column2>10.0</column2>
 *       <column3>20.0</column3>
 *    </row>
 * </table>
 * </code>
 */
public class XmlFileTable extends RowListTable {
	private static final String ROW								= "row";
	private static final String TABLE							= "table";
	private static final String METADATA						= "metadata";
	private String 						filename				= null;
	private boolean						isLoaded				= false;
	/**
	 * Together with isLoaded = false, this makes the first reload() load the document whatever
	 * version the cache reports.
	 */
	private long						documentVersion			= -1;
	private DocumentCache				docCache				= null;
	
	/**
	 * Constructor
	 * @param tableNode	The "table" node
	 */
	public XmlFileTable(Node tableNode) throws Exception{
		filename		= null;
		docCache		= null;
		reload(tableNode);
	}
	
	/**
	 * Constructor
	 * @param docCache The DocumentCache
	 * @param filename Filename of the XML file
	 */
	public XmlFileTable(DocumentCache docCache, String filename) throws Exception {
		this.filename	= filename;
		this.docCache	= docCache;
		reload();
	}
	
	/**
	 * Gets the RowList and reloads the RowList if the XML file has been modified
	 * @return RowList
	 */
	public RowList getRowList() throws Exception {
		// Tables built from a node have no filename, so they never check the cache and keep
		// whatever rows they hold.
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
		// Any change in the cached version triggers a reload, whether it went up or down. This
		// differs from PropertyFileTable, which needs a newer timestamp.
		if (documentVersion != vers || !isLoaded) {
			// Clears rows, metadata and the geometry column. The geometry column comes back only
			// if a metadata column has the geometry type.
			remove();
			Document doc = docCache.getDocument(filename);
			Node tableNode = XMLTools2.getNode(doc, TABLE);
			reload(tableNode);
			// Stored only after reload(Node) succeeds, so a failed load is retried on the next
			// call.
			documentVersion = docCache.getDocumentVersion(filename);
		}
	}
	
	/**
	 * Reloads the table
	 * @param node The "table" node
	 */
	public void reload(Node node) throws Exception {
		// Each child of metadata is one column, in document order. The element name is the column
		// name and its text is a type name for ColumnTypes.getTypeIdx.
		Node metaNode = XMLTools2.getNode(node, METADATA);
		NodeList 	metadataNL = XMLTools2.getElementChildNodes(metaNode);
		
		RowMetadata rm = new RowMetadata(0);
		for (int i=0; metadataNL!=null && i<metadataNL.getLength(); i++) {
			Node n    = metadataNL.item(i);
			String name = n.getNodeName();
			String type = XMLTools2.getNodeValue(n);
			ColumnMetadata cm = new ColumnMetadata(name, ColumnTypes.getTypeIdx(type));
			rm.add(cm);
			// Type index 9 marks the geometry column
			if (cm.getType().getIndex() == 9) {
				setGeoColumn(name);
			}
		}
		
		setRowMeta(rm);
		
		// This must follow setRowMeta: when no list exists, the base class creates it from the
		// metadata current at that moment.
		RowList rl = super.getRowList();
		NodeList rowNL = XMLTools2.getNodeList(node, ROW);
		for (int i=0; rowNL!=null && i<rowNL.getLength(); i++) {
			Row r = rl.createRow();
			Node n    = rowNL.item(i);
			NodeList colNL = XMLTools2.getElementChildNodes(n);
			for (int h=0; colNL!=null && h<colNL.getLength(); h++) {
				// Determine column name and value
				Node col    = colNL.item(h);
				String name = col.getNodeName();
				String value = XMLTools2.getNodeValue(col);
				// Values are matched to columns by element name, so element order inside a row
				// does not matter and a row may leave columns out.
				r.column(name).set(value);
			}
		}
		isLoaded = true;
	}

	/**
	 * Persists the table
	 */
	public void persist() throws Exception {
		// Rewrites the whole file from the current in-memory rows. The header declares the
		// writer's own encoding, so it matches the bytes written.
		FileWriter writer 	= new FileWriter(filename);
		try {
		String encoding		= writer.getEncoding();
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");

		RowMetadata rm = getRowMetadata();
		
		writer.write("<table>\n");
		writer.write("  <metadata>\n");
		for (int i=0; rm!=null && i<rm.size(); i++) {
			ColumnMetadata cm = rm.column(i);
			String name = cm.getName();
			// Writes the type name from ColumnTypes, the form reload(Node) reads back through
			// getTypeIdx.
			String type = ColumnTypes.getTypeName(cm.getType().getIndex());
			writer.write("    <"+name+">"+type+"</"+name+">\n");
		}
		writer.write("  </metadata>\n");
	
		// Reads the in-memory rows directly, so the file being written is not reloaded here.
		for (int i=0; super.getRowList()!=null && i<super.getRowList().size(); i++) {
			Row r = super.getRowList().row(i);
			if (r != null) {
				writer.write("  <row>\n");
				for (int h=0; h<r.size(); h++) {
					Column col = r.column(h);
					// Only the value is escaped. Column names are written as element names exactly
					// as stored.
					writer.write("     <"+col.getName()+">"+escapeXml(col.toString())+"</"+col.getName()+">\n");
				}
				writer.write("  </row>\n");
			}
		}
		writer.write("</table>");
		} finally {
			writer.close();
		}
	}

	/**
	 * Escapes the characters that are not allowed as literal element content
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':	sb.append("&amp;");	break;
				case '<':	sb.append("&lt;");	break;
				case '>':	sb.append("&gt;");	break;
				default:	sb.append(c);
			}
		}
		return sb.toString();
	}

}
