package com.vellatra.cbinfo.datasource.impl.ws;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds one row per node matched by rowXpath. Each metadata column is filled from a relative
 * XPath looked up by column name in columnXpaths.
 */
public class Document2RowListParser2{

	private 	RowMetadata 			rowmetadata 	= null;
	private 	String 					rowXpath 		= null;
	private 	Properties 				columnXpaths	= null;

	/**
	 * Class constructor. Use if all relevant setters are called before parseXXX methods are called.
	 *
	 */
	public Document2RowListParser2(){

	}

	/**
	 * Class constructor.
	 *
	 * @param rowXpath The xpath to each row. If this path expression return no nodes no rows is created.
	 * @param columnXpaths The xpath each column. Must be RELATIVE expressions.
	 * @param rowmetadata the rowmetadata to use when parsing.
	 */
	public Document2RowListParser2(String rowXpath,Properties columnXpaths,RowMetadata rowmetadata){
		setRowXpath(rowXpath);
		setColumnXpaths(columnXpaths);
		setRowmetadata(rowmetadata);
	}

	/**
	 * Changes a w3c Document to a RowList object.
	 *
	 * @param doc the w3c document object to parse
	 * @return a RowList object containing the parsed response
	 *
	 * @throws Exception in case of errors
	 */
	public RowList parseDocumentToRowList(Document doc) throws Exception{
		// Parsing starts at the document's root element, skipping any comment, doctype or
		// processing instruction that precedes it.
		Node node = doc.getDocumentElement();
		return parseDocumentToRowList(node);
	}

	/**
	 * Parse a Node.
	 *
	 * @param node the w3c node to parse
	 * @return a RowList object containing the parsed response, or null if no rows are found
	 *
	 * @throws Exception in case of errors
	 */
	public RowList parseDocumentToRowList(Node node) throws Exception{
		// The configuration is checked before the node, so a missing setting is reported even when
		// the node is null.
		checkConfig();
		if(node == null){
			throw new Exception("Can not parse to RowList - document or node object is null");
		}

		String 		colName 	= null;
		String 		colXpath 	= null;
		String 		colValue 	= null;
		RowList 	rl			= null;
		NodeList 	rowNodes 	= XMLTools2.getNodeList(node,rowXpath);
		Node 		rowNode 	= null;
		Row 		r			= null;
		// When no row nodes match, null is returned, not an empty list.
		if(rowNodes != null && rowNodes.getLength() > 0){
			rl	= new RowList(rowmetadata);
			for(int i = 0; i < rowNodes.getLength(); i++){
				rowNode = rowNodes.item(i); // the current row Node
				r = rl.createRow();
				try{
					/*
					 * Get each column values from the specified x-paths, but only for
					 * columns defined in metadata - the metadata defines the column orders
					 * and from the metadata column names can be used to find the correct
					 * xpath value for each column from the 'columnXpaths' properties.
					 */
					for(int c = 0; c < rowmetadata.size(); c++){
						// colName and colXpath persist outside the loop so the catch below can
						// name the column that failed.
						colValue = null; // null string represent NULL value
						colName  = rowmetadata.columnName(c);
						// Only columns in the metadata are read; extra entries in columnXpaths are
						// ignored.
						colXpath = columnXpaths.getProperty(colName); // must be defined in configuration
						colValue = XMLTools2.getNodeValue(rowNode,colXpath);
						// Convert the value according to the column type
						Column col = r.column(colName);
						
						if(colValue == null){
							// Set to NULL value
							col.setNull();	
						}else if(col.isAlfanumeric()){
							col.set(colValue);
						}else if(col.isBoolean()){
							// Boolean.parseBoolean gives true only for "true" in any case; every
							// other value, including blank, becomes false.
							col.set(Boolean.parseBoolean(colValue));
						}else if(col.isNumeric()){
							if(colValue.trim().equals("")){
								col.setNull();
							}else{
								// A value that is not a number makes Double.parseDouble throw, and
								// the catch below ends the whole parse.
								col.set(Double.parseDouble(colValue));
							}
						}else if(col.isGeometry()){
							col.set(colValue);						
						}else if(col.isTimestamp()){
							if(colValue.trim().equals("")){
								col.setNull();
							}else{
								// An xs:date is read as midnight. An xs:dateTime keeps its fractions, and
								// one with a time zone is read as that instant.
								colValue = colValue.trim();
								if(colValue.length() == 10) colValue += "T00:00:00";
								TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(colValue.substring(0,10) + "T" + colValue.substring(11), OffsetDateTime::from, LocalDateTime::from);
								r.column(colName).set(t instanceof OffsetDateTime ? Timestamp.from(((OffsetDateTime)t).toInstant()) : Timestamp.valueOf((LocalDateTime)t));
							}							
						}else{
							r.column(colName).set(colValue);
						}
					}
				}catch(Exception e){
					// Any column failure aborts the whole parse. Only the original message and
					// cause text are kept, not the exception itself.
					StringBuilder sb = new StringBuilder();
					sb.append("Error reading value for '");
					sb.append(colName);
					sb.append("' at XPath: '");
					sb.append(colXpath);
					sb.append(". Error message is: ");
					sb.append(e.getMessage() + " " + e.getCause());
					throw new Exception(sb.toString());
				}
			}
		}
		return rl;
	}




	/**
	 * Must be set before document can be parsed.
	 *
	 * @param rowmetadata the rowmetadata to use when parsing.
	 */
	public void setRowmetadata(RowMetadata rowmetadata){
		this.rowmetadata = rowmetadata;
	}

	/**
	 * Must be set before document can be parsed.
	 *
	 * @param rowXpath the xpath expression to used when looking for the Rows
	 */
	public void setRowXpath(String rowXpath){
		this.rowXpath = rowXpath;
	}

	/**
	 * Must be set before document can be parsed.
	 *
	 * @param columnXpaths the propertie to used when looking for the values.
	 */
	public void setColumnXpaths(Properties columnXpaths){
		this.columnXpaths = columnXpaths;
	}

	private void checkConfig() throws Exception{
		if(rowmetadata == null){
			throw new Exception("Document2RowListParser2 is not configured: missing rowmetadata");
		}
		// A blank rowXpath is rejected, but an empty columnXpaths is accepted.
		if(rowXpath == null || rowXpath.trim().equals("")){
			throw new Exception("Document2RowListParser2 is not configured: missing rowXpath");
		}
		if(columnXpaths == null){
			throw new Exception("Document2RowListParser2 is not configured: missing columnXpaths");
		}
	}

}
