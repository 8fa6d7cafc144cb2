/*
 * Turns a DOM document in the format XmlBuilder writes back into PCollections, requests and
 * envelopes. parse, from a string or a file, stores the document in doc, and every getter then
 * reads its root through root(), which throws until a parse has happened or after close. Elements
 * are dispatched by tag name: toRequest handles simplerequest and compositerequest, toPCollection
 * handles col, row, rowlist and pcomposite, and both turn the empty element into null. Row and
 * rowlist metadata come from a rowmetadata child when there is one, else from the col elements of
 * the rows. fill and setValue then put the text into the columns, and id restores pcolid
 * attributes.
 */
package com.vellatra.jdaf.xml;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML that XmlBuilder writes (see there for the format) back into PCollections,
 * requests and envelopes. Without rowmetadata the columns of a rowlist are those its rows hold,
 * in the order they first appear, typed by their type attributes, else as strings.
 */
public class XmlParser {

	/**
	 * Type index of string columns.
	 */
	private static final int STRING_TYPE = 5;

	/**
	 * The document of the last parse; each parse replaces it, and close sets it back to null.
	 */
	private Document doc = null;

	public void parse(String xml) throws Exception {
		doc = XMLTools.createDomDocument(xml);
	}

	public void parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These two standard SAX features stop the parser from including external general and
		// parameter entities, so a file does not pull other resources into the DOM.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		doc = factory.newDocumentBuilder().parse(file);
	}

	public void close() {
		// After this, every getter throws "No document parsed" until the next parse.
		doc = null;
	}

	/**
	 * @return the PCollection the document holds, or null for &lt;empty/&gt;.
	 * @throws Exception if the document holds no PCollection.
	 */
	public PCollection getPCollection() throws Exception {
		// The root itself must be a PCollection element; a request or envelope root makes
		// toPCollection throw.
		return toPCollection(root());
	}

	public JDAFEnvelope getJDAFEnvelope() throws Exception {
		Element root = root();
		// Only the envelope tag is accepted here, while getRequest also takes a bare request root.
		if (!root.getTagName().equals(XmlBuilder.ENVELOPE)) {
			throw new Exception("Not a JDAF envelope: <" + root.getTagName() + ">");
		}
		JDAFEnvelope env = new JDAFEnvelope();
		env.setAction(attribute(root, XmlBuilder.ACTION));
		String sessionId = attribute(root, XmlBuilder.SESSIONID);
		if (sessionId != null) {
			// Whitespace around the number is trimmed; any other non-integer text makes parseInt
			// throw NumberFormatException.
			env.setSessionId(Integer.parseInt(sessionId.trim()));
		}
		// Without a direction attribute the envelope keeps the direction its constructor gave it;
		// the timestamp attribute is not read back at all.
		if (attribute(root, XmlBuilder.DIRECTION) != null) {
			env.setDirection(attribute(root, XmlBuilder.DIRECTION));
		}
		// getRequest reads the same root again and takes its first child element, so an envelope
		// written without a request, as a self-closed element, gives null.
		env.setRequest(getRequest());
		return env;
	}

	/**
	 * @return the request of the envelope, or the request the document holds; null if there is
	 *         none.
	 */
	public Request getRequest() throws Exception {
		Element root = root();
		if (root.getTagName().equals(XmlBuilder.ENVELOPE)) {
			List<Element> children = children(root);
			// Only the first child element counts; an empty child also yields null through
			// toRequest.
			return children.isEmpty() ? null : toRequest(children.get(0));
		}
		return toRequest(root);
	}

	private Element root() throws Exception {
		if (doc == null) {
			throw new Exception("No document parsed");
		}
		return doc.getDocumentElement();
	}

	private Request toRequest(Element e) throws Exception {
		String tag = e.getTagName();
		Request req;
		if (tag.equals(XmlBuilder.SIMPLEREQUEST)) {
			// Handler and operation go to the constructor. Absent optional attributes come back as
			// null, and suppressoutput is true only for the exact text "true".
			SimpleRequest sr = new SimpleRequest(attribute(e, XmlBuilder.HANDLER), attribute(e, XmlBuilder.OPERATION));
			sr.setSuppressOutput("true".equals(attribute(e, XmlBuilder.SUPPRESSOUTPUT)));
			sr.setOverrideOutputName(attribute(e, XmlBuilder.OUTPUTNAME));
			sr.setInputTransformationSpecification(attribute(e, XmlBuilder.INPUTTRANSFORMATION));
			sr.setOutputTransformationSpecification(attribute(e, XmlBuilder.OUTPUTTRANSFORMATION));
			// Child elements other than input and output, such as fault, are skipped, so a fault
			// written by XmlBuilder is not restored.
			for (Element child : children(e)) {
				if (child.getTagName().equals(XmlBuilder.INPUT)) {
					sr.setInput(wrapped(child));
				} else if (child.getTagName().equals(XmlBuilder.OUTPUT)) {
					sr.setOutput(wrapped(child));
				}
			}
			req = sr;
		} else if (tag.equals(XmlBuilder.COMPOSITEREQUEST)) {
			// Every child except output is taken as a nested request, in document order, so nested
			// composites are rebuilt recursively; an empty child passes null to add.
			CompositeRequest cr = new CompositeRequest(Integer.parseInt(attribute(e, XmlBuilder.SEMANTICS).trim()));
			for (Element child : children(e)) {
				if (child.getTagName().equals(XmlBuilder.OUTPUT)) {
					cr.setOutput(wrapped(child));
				} else {
					cr.add(toRequest(child));
				}
			}
			req = cr;
		} else if (tag.equals(XmlBuilder.EMPTY)) {
			return null;
		} else {
			throw new Exception("Not a request: <" + tag + ">");
		}
		// The name is set here once for both kinds; the empty element returns before this point.
		req.setName(attribute(e, XmlBuilder.NAME));
		return req;
	}

	private PCollection wrapped(Element e) throws Exception {
		List<Element> children = children(e);
		// input and output each wrap at most one PCollection; a wrapper with no child element
		// gives null.
		return children.isEmpty() ? null : toPCollection(children.get(0));
	}

	private PCollection toPCollection(Element e) throws Exception {
		String tag = e.getTagName();
		String name = attribute(e, XmlBuilder.NAME);
		if (tag.equals(XmlBuilder.EMPTY)) {
			return null;
		} else if (tag.equals(XmlBuilder.COL)) {
			// A top-level column gets its own metadata from its name and type attributes; a
			// missing or unknown type makes it a string column.
			Column col = new Column(new ColumnMetadata(name, typeIndex(attribute(e, XmlBuilder.TYPE))));
			setValue(col, e);
			return col;
		} else if (tag.equals(XmlBuilder.ROW)) {
			// A lone row is handled like a rowlist of one row, so its metadata comes from its own
			// rowmetadata child or else from its own col elements.
			List<Element> rows = new ArrayList<Element>();
			rows.add(e);
			Row row = metadata(e, rows, name).createRow();
			fill(row, e);
			if (name != null) {
				row.setName(name);
			}
			return id(row, e);
		} else if (tag.equals(XmlBuilder.ROWLIST)) {
			List<Element> rows = new ArrayList<Element>();
			// Only row children are collected here; the rowmetadata child is read separately by
			// metadata.
			for (Element child : children(e)) {
				if (child.getTagName().equals(XmlBuilder.ROW)) {
					rows.add(child);
				}
			}
			RowList rl = new RowList(name, metadata(e, rows, name));
			for (Element r : rows) {
				// Each row is created from the rowlist's shared metadata and filled by column
				// name; the row's name and id are set only when its element has those attributes.
				Row row = rl.createRow();
				fill(row, r);
				if (attribute(r, XmlBuilder.NAME) != null) {
					row.setName(attribute(r, XmlBuilder.NAME));
				}
				id(row, r);
			}
			return id(rl, e);
		} else if (tag.equals(XmlBuilder.PCOMPOSITE)) {
			PComposite pc = new PComposite(name);
			for (Element child : children(e)) {
				// Children are added in document order; an empty child adds null.
				pc.add(toPCollection(child));
			}
			return id(pc, e);
		}
		throw new Exception("Not a PCollection: <" + tag + ">");
	}

	/**
	 * The rowmetadata child of e if it has one, else the columns of rows.
	 */
	private RowMetadata metadata(Element e, List<Element> rows, String name) throws Exception {
		// Example without rowmetadata: rows holding columns a, b and b, c give the columns a, b,
		// c, since columnExists skips b the second time; a column's type is the one it has where
		// it first appears.
		RowMetadata rm = new RowMetadata(0);
		for (Element child : children(e)) {
			if (child.getTagName().equals(XmlBuilder.ROWMETADATA)) {
				if (attribute(child, XmlBuilder.NAME) != null) {
					rm.setName(attribute(child, XmlBuilder.NAME));
				}
				for (Element cm : children(child)) {
					rm.add(new ColumnMetadata(attribute(cm, XmlBuilder.NAME), typeIndex(attribute(cm, XmlBuilder.TYPE))));
				}
				// Only the first rowmetadata child is used, and its column list replaces any
				// derivation from the rows.
				return rm;
			}
		}
		rm.setName(name);
		for (Element row : rows) {
			for (Element col : children(row)) {
				String colName = attribute(col, XmlBuilder.NAME);
				if (col.getTagName().equals(XmlBuilder.COL) && !rm.columnExists(colName)) {
					rm.add(new ColumnMetadata(colName, typeIndex(attribute(col, XmlBuilder.TYPE))));
				}
			}
		}
		return rm;
	}

	private void fill(Row row, Element e) throws Exception {
		for (Element col : children(e)) {
			if (col.getTagName().equals(XmlBuilder.COL)) {
				// row.column looks the column up by the name attribute, so a col element must name
				// a column of the metadata; columns that a row element lacks are not set here.
				setValue(row.column(attribute(col, XmlBuilder.NAME)), col);
			}
		}
	}

	/**
	 * An empty element leaves a column that is not a string column null.
	 */
	private void setValue(Column col, Element e) {
		String text = e.getTextContent();
		// getTextContent gives an empty string for a self-closed element. Example: an empty col of
		// a numeric type becomes null, while an empty string column becomes the empty string, so a
		// null string column written with the default null value comes back as the empty string
		// rather than null.
		if (text.length() == 0 && !col.getMetadata().isAlfanumeric()) {
			col.setNull();
		} else {
			col.set(text);
		}
	}

	private static int typeIndex(String typeName) {
		if (typeName == null) {
			return STRING_TYPE;
		}
		// A negative index means ColumnTypes does not know the name; such a column falls back to
		// the string type, like one with no type attribute.
		int idx = ColumnTypes.getTypeIdx(typeName);
		return idx < 0 ? STRING_TYPE : idx;
	}

	/**
	 * Gives p the id that e's pcolid attribute holds, if it has one.
	 */
	private static PCollection id(PCollection p, Element e) {
		if (attribute(e, XmlBuilder.PCOLID) != null) {
			p.setId(attribute(e, XmlBuilder.PCOLID));
		}
		return p;
	}

	private static String attribute(Element e, String name) {
		// DOM getAttribute gives an empty string for a missing attribute; hasAttribute lets
		// callers tell an absent attribute (null) from one that is present but empty.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text nodes, such as the indentation XmlBuilder writes, and comments are skipped, so
			// callers see element children only.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
