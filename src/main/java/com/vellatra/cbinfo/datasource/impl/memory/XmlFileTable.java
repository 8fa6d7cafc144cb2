/*
 * Loads a table from XML into the inherited row list, either from an inline node or from a file
 * read through a DocumentCache. For file-backed tables, getRowList reloads whenever the cache
 * reports a different document version from the one last loaded, so readers see changes to the
 * file; inline tables are loaded once. Parsing uses the mapping parser when one is given.
 * Otherwise it reads a simple format: a metadata element lists column names with type names, and
 * each row element holds one child per column. persist writes the current rows back to the file in
 * that simple format.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.impl.ws.Document2RowListParser2;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.FileWriter;
import java.nio.charset.Charset;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlFileTable extends RowListTable {
	private static final String ROW = "row";
	private static final String TABLE = "table";
	private static final String METADATA = "metadata";
	
	private String filename = null;
	private Document2RowListParser2 parser = null;
	private boolean isLoaded = false;
	/**
	 * Starts at -1, and isLoaded forces the first load even if the versions happen to match.
	 */
	private long documentVersion = -1;
	private DocumentCache docCache = null;
	
	public XmlFileTable(Node tableNode) throws Exception {
		this(tableNode, null);
	}

	public XmlFileTable(Node tableNode, Document2RowListParser2 parser) throws Exception {
		// With no filename or cache, getRowList never reloads; only the node variant of reload
		// applies here.
		filename = null;
		docCache = null;
		this.parser = parser;
		reload(tableNode);
	}

	public XmlFileTable(DocumentCache docCache, String filename) throws Exception {
		this(docCache, filename, null);
	}
	
	public XmlFileTable(DocumentCache docCache, String filename, Document2RowListParser2 parser) throws Exception {
		this.filename = filename;
		this.docCache = docCache;
		this.parser = parser;
		reload();
	}

	
	public RowList getRowList() throws Exception {
		if (filename != null) {
			reload();
		}
		
		return super.getRowList();
	}

	public void reload() throws Exception {
		long vers = docCache.getDocumentVersion(filename);

		// For example, a table loaded at version 3 reloads when the cache reports 4; with the same
		// version and isLoaded set, nothing happens.
		if ((documentVersion != vers) || !isLoaded) {
			// Clears the old rows, metadata and geometry column, so nothing from the previous
			// version carries over.
			remove();
			Document doc = docCache.getDocument(filename);
			// Taken before parsing, so a change made meanwhile is loaded on the next call.
			long loadedVersion = docCache.getDocumentVersion(filename);
			// A root "table" element is preferred; otherwise the document's root element is parsed.
			Node tableNode = XMLTools2.getNode(doc, TABLE);

			if (tableNode != null) {
				reload(tableNode);
			}
			else {
				reload(doc.getDocumentElement());
			}

			// Stored only after parsing succeeds, so a failed parse is retried on the next call.
			documentVersion = loadedVersion;
		}
	}

	
	public void reload(Node node) throws Exception {

		if (parser != null) {
			// generic (mapping)
			RowList rl = parser.parseDocumentToRowList(node);
			// The parser's list replaces the rows and the metadata in one step.
			super.setRowList(rl);
		}
		else {
			// simple table format: metadata element followed by row elements
			Node metaNode = XMLTools2.getNode(node, METADATA);
			NodeList metadataNL = XMLTools2.getElementChildNodes(metaNode);
	
			// Starts empty, and columns are added in document order.
			RowMetadata rm = new RowMetadata(0);
	
			for (int i=0; metadataNL != null && i<metadataNL.getLength();i++) {
				Node n = metadataNL.item(i);
				String name = n.getNodeName();
				String type = XMLTools2.getNodeValue(n);
	
				ColumnMetadata cm = new ColumnMetadata(name, ColumnTypes.getTypeIdx(type));
				rm.add(cm);
				
				// type index 9 marks the geometry column
				if (cm.getType().getIndex() == 9) {
					// If several columns have this type, the last one wins.
					setGeoColumn(name);
				}			
			}
	
			setRowMeta(rm);
	
			// init and fill rowlist
			RowList rl = super.getRowList();
	
			NodeList rowNL = XMLTools2.getNodeList(node, ROW);
			for (int i=0; rowNL != null && i<rowNL.getLength();i++) {
				Row r = rl.createRow();
				Node n = rowNL.item(i);
	
				NodeList colNL = XMLTools2.getElementChildNodes(n);
	
				for (int h=0; colNL != null && h<colNL.getLength();h++) {
					Node col = colNL.item(h);
					String name = col.getNodeName();
					String value = XMLTools2.getNodeValue(col);
					// Values are matched to columns by element name and set as text.
					r.column(name).set(value);
				}
			}
		}
		
		// Set for both formats, so later version checks can skip reparsing.
		isLoaded = true;
	}

	
	public void persist() throws Exception {
		// Needs a file-backed table, since filename is null for inline ones.
		FileWriter writer = new FileWriter(filename);
		try {

		// FileWriter uses the platform default encoding, so naming that charset in the declaration
		// keeps the declared encoding matching the bytes written.
		String encoding = Charset.forName(writer.getEncoding()).name();
		
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");

		RowMetadata rm = getRowMetadata();
				
		writer.write("<" + TABLE + ">\n");

		// write metadata
		writer.write("  <" + METADATA + ">\n");
		
		for (int i=0; rm!=null && i<rm.size(); i++) {
			ColumnMetadata cm = rm.column(i);
			String name = cm.getName();
			String type = ColumnTypes.getTypeName(cm.getType().getIndex());
			// Writes each column name with its type name, the same pair reload reads back.
			writer.write("    <" + name + ">" + type + "</" + name + ">\n");
		}

		writer.write("  </" + METADATA + ">\n");

		// The in-memory rows are read directly, so the file being written is not reloaded here.
		for (int i=0; super.getRowList() != null && i < super.getRowList().size(); i++) {
			Row r = super.getRowList().row(i);
			// Null rows are skipped and leave no row element.
			if (r!=null) {
				writer.write("  <" + ROW + ">\n");
			
				for (int h=0; h<r.size(); h++) {
					Column col = r.column(h);
					// Values are escaped but column names are written as element names unchanged.
					writer.write("     <" + col.getName() + ">" + escapeXml(col.toString()) + "</" + col.getName() + ">\n");
				}
			
				writer.write("  </" + ROW + ">\n");
			}
		}
			
		writer.write("</" + TABLE + ">");
		} finally {
			// Closes the file even when a write fails.
			writer.close();
		}
	}

	// escapes markup characters so column values cannot break the written XML
	private static String escapeXml(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return value;
		}
		// "&" is replaced first so the entities added afterwards are not escaped again, e.g.
		// "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
