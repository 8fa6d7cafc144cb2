/*
 * Renders the previous request's result to PDF. doFormatPDF serialises the PCollection to XML,
 * transforms it into XSL-FO with the required XSLT stylesheet, and ibexFop writes the FO to a temp
 * .fo file and feeds it to the Ibex FODocument, which streams into a new temp PDF. The reply row
 * carries the PDF path, a URL built from cbinfo.tmp.url and the page count. Timing is recorded
 * even when rendering fails, and file size is recorded only when a PDF was measured. As a
 * DefaultFactory, the class also builds requests for the 'pdfformatter' namespace.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.DefaultFactory;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XSLProcessor;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlWriter;

import ibex4.FODocument;
import ibex4.licensing.Generator;
import ibex4.logging.Logger;
import ibex4.logging.StreamHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.Templates;

/**
 * This handler generates a PDF and returns a filename and a url to the pdf through a pcollection
 */
public class PDFFormatterHandler extends DefaultFactory implements RequestHandlerInterface {
	private static final JdafLogger logger = new JdafLogger(PDFFormatterHandler.class);

	private final static String UTF_8 = "UTF-8";
	private final static String PAGECOUNT = "pagecount";

	private static final String XMLPDF_LOG = "xmlpdf.log";
	private static final String IBEXKEY = "YOUR_IBEX_RUNTIME_KEY";
	private final static String USER_DIR = "user.dir";
	private final static String STYLESHEET = "stylesheet";
	private final static String PCOL = "pcol";
	private final static String URL = "url";
	private final static String FILENAME = "filename";
	private final static String PRINTFORMATTER_GENERATE_REPORT = "printformatter.generate-report";
	private final static String _PDF = ".pdf";
	private final static String REPORT = "report";

	private static final String ENCODING = "encoding";

	public PDFFormatterHandler() {
		super("pdfformatter");
	}

	/**
	 * Requests built here target this handler's own 'pdfformatter' namespace.
	 */
	public SimpleRequest createSimpleRequest(String oprName) {
		return new SimpleRequest("pdfformatter", oprName);
	}

	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		String operationName = req.getOperationName();
		// Only 'format-pdf' (any case) is handled; any other operation throws.
		if (operationName.equalsIgnoreCase("format-pdf")) {
			return doFormatPDF(sessionState, req, lastResult);
		} else {
			throw new Exception("Unknown operation: " + operationName);
		}
	}

	/**
	 * Transforms the last result with the given XSLT stylesheet into XSL-FO and renders it to a PDF file.
	 *
	 * @param sessionState
	 * @param req
	 * @param lastResult
	 * @return a row with the filename, the url and the page count of the PDF
	 * @throws Exception
	 */
	public PCollection doFormatPDF(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		FileOutputStream outputStream = null;
		Row row = null;
		long startTime = System.currentTimeMillis();
		double size = 0;// stat only
		try {
			Row r = req.getInput().toRow();
			r.getMetadata().setIgnoreColumnNotExist(true);
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

			// The stylesheet is required, and its canonical path must exist on disk before any
			// serialisation or transform work starts.
			String stylesheet = getValue(r, STYLESHEET, "");
			if (stylesheet == null || stylesheet.equals("")) {
				throw new Exception("No stylesheet. The PDFFormatter needs a XSLT stylesheet");
			} else {
				if (!new File(FileNames.getCanonicalFilename(stylesheet)).exists()) {
					throw new Exception("Stylesheet file '" + stylesheet + "' does not exist");
				}
			}
			String xmlString = getXmlString(sessionState, lastResult);
			Templates templates = GlobalRessources.getInstance().getDocumentCache().getTemplates(stylesheet);
			// Every input column becomes an XSLT parameter as well, next to 'pcol'.
			Properties p = r.toProperties();
			p.setProperty(PCOL, xmlString);// add the PCollection so that it can be accessed from the stylesheet
			String xmlFoString = XSLProcessor.transform(xmlString, templates, p);

			String url = null;
			String tempDir = param.getLocalStringValue("cbinfo.imagepath.dir");
			File file = null;
			// createTempFile gives a unique report name in the image directory, and the URL joins
			// cbinfo.tmp.url with that name.
			file = File.createTempFile("report", ".pdf", new File(tempDir));
			String fileName = file.getCanonicalPath();
			url = param.getLocalStringValue("cbinfo.tmp.url") + "/" + FileNames.getName(fileName);

			outputStream = new FileOutputStream(file);
			// ibexFop is synchronized on this handler instance, so PDF renders through one
			// instance run one at a time.
			int pageCount = ibexFop(param, xmlFoString, outputStream);
			// The stream is closed here so that file.length() below sees the complete PDF; setting
			// it to null keeps the finally block from closing it a second time.
			outputStream.flush();
			outputStream.close();
			outputStream = null;

			// Size is measured in units of 1024×1000 bytes: 2,500,000 bytes gives 2.4414…, plus
			// 0.005 gives 2.4464…, times 100 truncates to 244, and dividing by 100 gives 2.44.
			size = ((double) file.length()) / (1024d * 1000d);
			size = (int) ((size + 0.005d) * 100d) / 100d; // ROUNDED to 2 decimals

			RowMetadata rm = new RowMetadata(PRINTFORMATTER_GENERATE_REPORT, 0);
			rm.add(new ColumnMetadata(FILENAME, 5));
			rm.add(new ColumnMetadata(URL, 5));
			rm.add(new ColumnMetadata(PAGECOUNT, 5));
			row = rm.createRow();

			row.column(FILENAME).set(fileName);
			row.column(URL).set(url);
			row.column(PAGECOUNT).set(pageCount);
		} finally {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			// The size stat stays at 0 and is skipped when the method failed before measuring the
			// file; the duration in seconds is always recorded.
			if (size != 0d) GlobalRessources.getInstance().updateStat("stat.pdf.size", size);
      GlobalRessources.getInstance().updateStat("stat.pdf", (System.currentTimeMillis() - startTime) / 1000d);
		}

		return row;
	}

	/**
	 * Serialises the PCollection for the transform, keeping null columns but writing them as empty
	 * strings, and leaving out row metadata and datatypes.
	 */
	private String getXmlString(SessionState sessionState, PCollection pCol) throws Exception {
		String encoding = UTF_8;
		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.setEncoding(encoding);
		xmlBuilder.setHeader(true, false, "");
		xmlBuilder.setSuppressNullColumns(false);
		xmlBuilder.setSuppressRowMetadata(true);
		xmlBuilder.setSuppressDatatypes(true);
		xmlBuilder.setNullValue("");
		String xmlString = xmlBuilder.buildPCollection(pCol);
		return xmlString;
	}

	private String getValue(Row r, String name, String defaultValue) {
		if (r.getMetadata().columnExist(name)) {
			String s = r.column(name).toString();
			if (s == null || s.equals("")) {
				return defaultValue;
			} else {
				return s;
			}
		} else {
			return defaultValue;
		}

	}

	/**
	 * Writes the FO text to a temp file under cbinfo.temp.dir, renders that file into os with Ibex
	 * and returns the page count; the temp file is deleted in the finally block whether or not
	 * rendering succeeded.
	 */
	private synchronized int ibexFop(CBInfoParam param, String foString, OutputStream os) throws Exception {
		param.getLocalStringValue("jdaf.debug");
		String tmpDir = param.getLocalStringValue("cbinfo.temp.dir");
		File foTemp = File.createTempFile("pdf_", ".fo", new File(tmpDir));
		XmlWriter xmlWriter = new XmlWriter(foTemp);
		xmlWriter.writeXml(foString);
		try {
			// Configure logger
			if (!StringUtil.isTrue(param.getLocalStringValue("jdaf.debug")) && !StringUtil.isTrue(param.getLocalStringValue("jdaf.verbose"))) {
				Logger.getLogger().setLevel(8).clearHandlers().addHandler(new StreamHandler(System.out));
			} else {
				Logger.getLogger().setLevel(7).clearHandlers().addHandler(new StreamHandler(System.out));
				if (StringUtil.isTrue(param.getLocalStringValue("jdaf.debug"))) logger.debug("input: " + foString);
			}
			Generator.setRuntimeKey(IBEXKEY);
			String cfgDir = param.getLocalStringValue("cbinfo.config.dir");
			// System.setProperty changes user.dir for the whole JVM, not only for this render.
			System.setProperty(USER_DIR, cfgDir);
			// Now create the document and render it
			FODocument doc = new FODocument();
			FileInputStream foStream = new FileInputStream(foTemp);
			try {
				doc.generate(foStream, os);
			} finally {
				foStream.close();
			}
			// The page count is read only after generate has finished writing the PDF.
			int pageCount = doc.getPageCount();
			doc = null;
			return pageCount;

		} finally {
			if (foTemp != null && foTemp.exists()) {
				foTemp.delete();
			}
		}
	}
}
