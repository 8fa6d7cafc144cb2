package com.vellatra.jdaf.xml;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;
import com.tormeria.lib.util.StringBuilderWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;

/**
 * Writes PCollections, requests and JDAF envelopes as XML; XmlParser reads them back.
 * <pre>
 * &lt;pcomposite name="..."&gt;            children in order
 * &lt;rowlist name="..."&gt;               [rowmetadata] rows
 * &lt;row name="..."&gt;                   [rowmetadata] columns
 * &lt;col name="..." [type="..."]&gt;value&lt;/col&gt;
 * pcomposite, rowlist and row get a pcolid="..." attribute too when setWritePcolid(true) is set.
 * &lt;rowmetadata name="..."&gt;&lt;colmetadata name="..." type="..."/&gt;...&lt;/rowmetadata&gt;
 * &lt;empty/&gt;                           a null PCollection
 * &lt;simplerequest name handler operation [suppressoutput outputname inputtransformation outputtransformation]&gt;
 *     [&lt;input&gt;pcollection&lt;/input&gt;] [&lt;fault&gt;message&lt;/fault&gt;] [&lt;output&gt;pcollection&lt;/output&gt;]
 * &lt;compositerequest name semantics&gt;requests [&lt;output&gt;pcollection&lt;/output&gt;]
 * &lt;jdaf-envelope action sessionid direction [timestamp]&gt;[request]
 * </pre>
 * A row inside a rowlist has no rowmetadata of its own. With nameAsElement the elements of
 * pcollections and columns are named after them instead (made into legal XML names), without a
 * name attribute.
 */
public class XmlBuilder {

	public static final String PCOMPOSITE = "pcomposite";
	public static final String ROWLIST = "rowlist";
	public static final String ROW = "row";
	public static final String COL = "col";
	public static final String ROWMETADATA = "rowmetadata";
	public static final String COLMETADATA = "colmetadata";
	public static final String EMPTY = "empty";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String PCOLID = "pcolid";
	public static final String ENVELOPE = "jdaf-envelope";
	public static final String ACTION = "action";
	public static final String SESSIONID = "sessionid";
	public static final String DIRECTION = "direction";
	public static final String TIMESTAMP = "timestamp";
	public static final String SIMPLEREQUEST = "simplerequest";
	public static final String COMPOSITEREQUEST = "compositerequest";
	public static final String HANDLER = "handler";
	public static final String OPERATION = "operation";
	public static final String SEMANTICS = "semantics";
	public static final String SUPPRESSOUTPUT = "suppressoutput";
	public static final String OUTPUTNAME = "outputname";
	public static final String INPUTTRANSFORMATION = "inputtransformation";
	public static final String OUTPUTTRANSFORMATION = "outputtransformation";
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String FAULT = "fault";

	private String encoding = "UTF-8";
	private boolean xmlDeclaration = true;
	private boolean stylesheetDeclaration = false;
	private String stylesheet = null;
	private boolean suppressNullColumns = false;
	private boolean suppressRowMetadata = false;
	private boolean suppressDatatypes = false;
	private boolean suppressTimestamp = false;
	private boolean encodeSpecialASCII = true;
	private boolean nameAsElement = false;
	private boolean clearInputDuringBuild = false;
	private boolean writePcolid = false;
	private String nullValue = "";
	private BufferedWriter writer = null;

	/**
	 * The encoding named in the XML declaration and used by createWriter.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @param xmlDeclaration        write the &lt;?xml ...?&gt; declaration
	 * @param stylesheetDeclaration write an &lt;?xml-stylesheet?&gt; instruction for stylesheet
	 * @param stylesheet            href of the stylesheet
	 */
	public void setHeader(boolean xmlDeclaration, boolean stylesheetDeclaration, String stylesheet) {
		this.xmlDeclaration = xmlDeclaration;
		this.stylesheetDeclaration = stylesheetDeclaration;
		this.stylesheet = stylesheet;
	}

	/**
	 * If true, columns without a value are left out; otherwise they hold the null value.
	 */
	public void setSuppressNullColumns(boolean suppress) {
		this.suppressNullColumns = suppress;
	}

	public void setSuppressRowMetadata(boolean suppress) {
		this.suppressRowMetadata = suppress;
	}

	/**
	 * If true, columns get no type attribute.
	 */
	public void setSuppressDatatypes(boolean suppress) {
		this.suppressDatatypes = suppress;
	}

	/**
	 * If true, an envelope gets no timestamp attribute.
	 */
	public void setSuppressTimestamp(boolean suppress) {
		this.suppressTimestamp = suppress;
	}

	/**
	 * If true (the default), characters above 127 are written as character references
	 * (&amp;#248;), so the text is right whatever encoding it is stored in; if false they are
	 * written as they are.
	 */
	public void setEncodeSpecialASCII(boolean encode) {
		this.encodeSpecialASCII = encode;
	}

	public void setNameAsElement(boolean nameAsElement) {
		this.nameAsElement = nameAsElement;
	}

	/**
	 * If true, each rowlist and pcomposite is emptied once it is written, so a large input does
	 * not stay in memory beside its XML.
	 */
	public void setClearInputDuringBuild(boolean clear) {
		this.clearInputDuringBuild = clear;
	}

	/**
	 * If true, the ids of pcomposites, rowlists and rows are written, so XmlParser gives them back.
	 */
	public void setWritePcolid(boolean writePcolid) {
		this.writePcolid = writePcolid;
	}

	/**
	 * The text of a column without a value; null counts as "".
	 */
	public void setNullValue(String nullValue) {
		this.nullValue = nullValue == null ? "" : nullValue;
	}

	public String buildPCollection(PCollection pcol) throws Exception {
		return buildPCollectionSB(pcol).toString();
	}

	public StringBuilder buildPCollectionSB(PCollection pcol) throws Exception {
		StringBuilderWriter sw = new StringBuilderWriter(4096);
		buildPCollection(pcol, sw);
		return sw.getBuffer();
	}

	/**
	 * Writes the header and the pcollection to writer, which stays open.
	 */
	public void buildPCollection(PCollection pcol, Writer writer) throws Exception {
		writeHeader(writer);
		writePCollection(pcol, writer, 0, true);
		writer.flush();
	}

	public String buildRequest(Request req) throws Exception {
		return buildRequest(req, null);
	}

	/**
	 * @param fault written in a fault element after the input of a simple request, unless null
	 */
	public String buildRequest(Request req, String fault) throws Exception {
		StringBuilderWriter sw = new StringBuilderWriter(4096);
		writeHeader(sw);
		writeRequest(req, fault, sw, 0);
		return sw.toString();
	}

	public String buildJDAFEnvelope(JDAFEnvelope env) throws Exception {
		StringBuilderWriter sw = new StringBuilderWriter(4096);
		writeHeader(sw);
		sw.write("<" + ENVELOPE);
		writeAttribute(sw, ACTION, env.getAction());
		writeAttribute(sw, SESSIONID, String.valueOf(env.getSessionId()));
		writeAttribute(sw, DIRECTION, env.getDirection());
		if (!suppressTimestamp) {
			writeAttribute(sw, TIMESTAMP, new Timestamp(System.currentTimeMillis()).toString());
		}
		if (env.getRequest() == null) {
			sw.write("/>\n");
		} else {
			sw.write(">\n");
			writeRequest(env.getRequest(), null, sw, 1);
			sw.write("</" + ENVELOPE + ">\n");
		}
		return sw.toString();
	}

	/**
	 * Opens file for writing in the builder's encoding. close() closes it too.
	 */
	public BufferedWriter createWriter(File file) throws Exception {
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		return writer;
	}

	public void close() throws Exception {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	private void writeHeader(Writer w) throws Exception {
		if (xmlDeclaration) {
			w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		}
		if (stylesheetDeclaration && stylesheet != null && stylesheet.length() > 0) {
			w.write("<?xml-stylesheet type=\"text/xsl\" href=\"" + escape(stylesheet, true) + "\"?>\n");
		}
	}

	private void writeRequest(Request req, String fault, Writer w, int level) throws Exception {
		indent(w, level);
		if (req == null) {
			w.write("<" + EMPTY + "/>\n");
			return;
		}
		String element;
		if (req.isSimpleRequest()) {
			SimpleRequest sr = req.toSimpleRequest();
			element = SIMPLEREQUEST;
			w.write("<" + element);
			writeAttribute(w, NAME, sr.getName());
			writeAttribute(w, HANDLER, sr.getHandlerName());
			writeAttribute(w, OPERATION, sr.getOperationName());
			if (sr.isSuppressOutput()) {
				writeAttribute(w, SUPPRESSOUTPUT, "true");
			}
			writeAttribute(w, OUTPUTNAME, sr.getOverrideOutputName());
			writeAttribute(w, INPUTTRANSFORMATION, sr.getInputTransformationSpecification());
			writeAttribute(w, OUTPUTTRANSFORMATION, sr.getOutputTransformationSpecification());
			w.write(">\n");
			writeWrapped(INPUT, sr.getInput(), w, level + 1);
			if (fault != null) {
				indent(w, level + 1);
				w.write("<" + FAULT + ">" + escape(fault, false) + "</" + FAULT + ">\n");
			}
		} else {
			CompositeRequest cr = req.toCompositeRequest();
			element = COMPOSITEREQUEST;
			w.write("<" + element);
			writeAttribute(w, NAME, cr.getName());
			writeAttribute(w, SEMANTICS, String.valueOf(cr.getSemantics()));
			w.write(">\n");
			for (int i = 0; i < cr.size(); i++) {
				writeRequest(cr.get(i), null, w, level + 1);
			}
		}
		writeWrapped(OUTPUT, req.getOutput(), w, level + 1);
		indent(w, level);
		w.write("</" + element + ">\n");
	}

	private void writeWrapped(String element, PCollection pcol, Writer w, int level) throws Exception {
		if (pcol != null) {
			indent(w, level);
			w.write("<" + element + ">\n");
			writePCollection(pcol, w, level + 1, true);
			indent(w, level);
			w.write("</" + element + ">\n");
		}
	}

	/**
	 * @param withMetadata false for a row of a rowlist, whose metadata the rowlist holds
	 */
	private void writePCollection(PCollection pcol, Writer w, int level, boolean withMetadata) throws Exception {
		if (pcol == null) {
			indent(w, level);
			w.write("<" + EMPTY + "/>\n");
		} else if (pcol.isColumn()) {
			writeColumn(pcol.toColumn(), w, level);
		} else if (pcol.isRow()) {
			Row row = pcol.toRow();
			String element = startElement(ROW, row, w, level);
			if (withMetadata) {
				writeRowMetadata(row.getMetadata(), w, level + 1);
			}
			for (int i = 0; i < row.size(); i++) {
				writeColumn(row.column(i), w, level + 1);
			}
			endElement(element, w, level);
		} else if (pcol.isRowList()) {
			RowList rl = pcol.toRowList();
			String element = startElement(ROWLIST, rl, w, level);
			writeRowMetadata(rl.getMetadata(), w, level + 1);
			for (int i = 0; i < rl.size(); i++) {
				writePCollection(rl.row(i), w, level + 1, false);
			}
			endElement(element, w, level);
			if (clearInputDuringBuild) {
				rl.removeAll();
			}
		} else if (pcol.isPComposite()) {
			PComposite pc = pcol.toPComposite();
			String element = startElement(PCOMPOSITE, pc, w, level);
			for (int i = 0; i < pc.size(); i++) {
				writePCollection(pc.get(i), w, level + 1, true);
			}
			endElement(element, w, level);
			if (clearInputDuringBuild) {
				pc.removeAll();
			}
		}
	}

	private String startElement(String kind, PCollection pcol, Writer w, int level) throws Exception {
		indent(w, level);
		String element = elementName(kind, pcol.getName());
		w.write("<" + element);
		if (!nameAsElement) {
			writeAttribute(w, NAME, pcol.getName());
		}
		if (writePcolid && pcol.getId() != null) {
			writeAttribute(w, PCOLID, pcol.getId().toString());
		}
		w.write(">\n");
		return element;
	}

	private void endElement(String element, Writer w, int level) throws Exception {
		indent(w, level);
		w.write("</" + element + ">\n");
	}

	private void writeRowMetadata(RowMetadata rm, Writer w, int level) throws Exception {
		if (suppressRowMetadata || rm == null) {
			return;
		}
		indent(w, level);
		w.write("<" + ROWMETADATA);
		writeAttribute(w, NAME, rm.getName());
		w.write(">\n");
		for (int i = 0; i < rm.size(); i++) {
			ColumnMetadata cm = rm.column(i);
			indent(w, level + 1);
			w.write("<" + COLMETADATA);
			writeAttribute(w, NAME, cm.getName());
			writeAttribute(w, TYPE, cm.getType().getName());
			w.write("/>\n");
		}
		indent(w, level);
		w.write("</" + ROWMETADATA + ">\n");
	}

	private void writeColumn(Column col, Writer w, int level) throws Exception {
		boolean isNull = col.isNull();
		if (isNull && suppressNullColumns) {
			return;
		}
		indent(w, level);
		String element = elementName(COL, col.getName());
		w.write("<" + element);
		if (!nameAsElement) {
			writeAttribute(w, NAME, col.getName());
		}
		if (!suppressDatatypes) {
			writeAttribute(w, TYPE, col.getMetadata().getType().getName());
		}
		String value = isNull ? nullValue : col.toString();
		if (value == null || value.length() == 0) {
			w.write("/>\n");
		} else {
			w.write(">");
			w.write(escape(value, false));
			w.write("</" + element + ">\n");
		}
	}

	private void writeAttribute(Writer w, String name, String value) throws Exception {
		if (value != null) {
			w.write(" " + name + "=\"" + escape(value, true) + "\"");
		}
	}

	private static void indent(Writer w, int level) throws Exception {
		for (int i = 0; i < level; i++) {
			w.write("  ");
		}
	}

	/**
	 * With nameAsElement, the name made into a legal XML name (other characters become '_');
	 * otherwise, or for an empty name, the kind.
	 */
	private String elementName(String kind, String name) {
		if (!nameAsElement || name == null || name.length() == 0) {
			return kind;
		}
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			if (i == 0 && !ok && (Character.isDigit(c) || c == '-' || c == '.')) {
				sb.append('_');
				ok = true;
			}
			sb.append(ok ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Escapes markup characters, and in attributes also quotes and line breaks, so a parser gives
	 * the value back unchanged. Control characters that XML 1.0 can not hold are left out.
	 */
	private String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length();) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			switch (cp) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attribute ? "&quot;" : "\""); break;
				case '\t':
				case '\n': sb.append(attribute ? "&#" + cp + ";" : String.valueOf((char) cp)); break;
				case '\r': sb.append("&#13;"); break;
				default:
					if (cp > 127 && encodeSpecialASCII) {
						sb.append("&#").append(cp).append(';');
					} else if (cp >= 0x20) {
						sb.appendCodePoint(cp);
					}
			}
		}
		return sb.toString();
	}
}
