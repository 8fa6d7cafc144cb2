/*
 * Produces a PDF file from the previous request's result for the "format-pdf" operation. The
 * result is serialised to XML, and an XSLT stylesheet named in the input row turns it into XSL-FO.
 * ibexFop writes the FO to a temporary .fo file and renders it with the ibex4 library into a new
 * temporary .pdf file. The reply row holds the PDF's canonical path, a URL built from a configured
 * base URL and the file name, and the page count. Each call records its duration, and on success
 * also the file size, as statistics in GlobalRessources.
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

public class PDFFormatterHandler extends DefaultFactory implements RequestHandlerInterface {
	private static final JdafLogger logger = new JdafLogger(PDFFormatterHandler.class);
	
	private static final String UTF_8 = "UTF-8";
	private static final String PAGECOUNT = "pagecount";
	private static final String XMLPDF_LOG = "xmlpdf.log";
	private static final String IBEXKEY = "YOUR_IBEX_RUNTIME_KEY";
	private static final String USER_DIR = "user.dir";
	private static final String STYLESHEET = "stylesheet";
	private static final String PCOL = "pcol";
	private static final String URL = "url";
	private static final String FILENAME = "filename";
	private static final String PRINTFORMATTER_GENERATE_REPORT = "printformatter.generate-report";
	private static final String _PDF = ".pdf";
	private static final String REPORT = "report";
	private static final String ENCODING = "encoding";

	public PDFFormatterHandler() {
		super("pdfformatter");
	}

	/**
	 * Creates requests addressed to the "pdfformatter" handler for the given operation.
	 */
	public SimpleRequest createSimpleRequest(String oprName) throws Exception {
		return new SimpleRequest("pdfformatter", oprName);
	}	


	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		String operationName = req.getOperationName();
		if(operationName.equalsIgnoreCase("format-pdf")) {
			return doFormatPDF(sessionState, req, lastResult);
		} else {
			throw new Exception("Unknown operation: "+operationName);
		}
	}

	/**
	 * This method translates a XML to pdf.
	 */
	public PCollection doFormatPDF(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		FileOutputStream outputStream = null; // Needs to be closed at errorhandling
		Row row = null;
		long startTime = System.currentTimeMillis();
		// Stays 0 unless the PDF was written and measured, which tells the finally block whether
		// to record a size statistic.
		double size = 0;
		try {
			Row r = req.getInput().toRow();
			r.getMetadata().setIgnoreColumnNotExist(true); 
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam(); 

			// Passing "" as the default lets the check below catch a missing column and an empty
			// one alike.
			String stylesheet = getValue(r, STYLESHEET, "");
			if(stylesheet == null || stylesheet.equals("")) {
				throw new Exception("No stylesheet. The PDFFormatter needs a XSLT stylesheet");
			}
			String xmlString = getXmlString(sessionState, lastResult);
			Templates templates = GlobalRessources.getInstance().getDocumentCache().getTemplates(stylesheet);
			Properties p = r.toProperties();
			// Besides all input columns, the stylesheet receives the whole serialised result as
			// the parameter "pcol".
			p.setProperty(PCOL, xmlString);
			String xmlFoString = XSLProcessor.transform(xmlString, templates, p);

			String filename = null;
			String url = null;
			String tempDir = param.getLocalStringValue("cbinfo.imagepath.dir");			
			// A unique report*.pdf name in the configured image directory keeps concurrent calls
			// from sharing a file.
			File file = File.createTempFile(REPORT, _PDF, new File(tempDir));
			filename = file.getCanonicalPath(); 
			url = param.getLocalStringValue("cbinfo.tmp.url") + "/" + FileNames.getName(filename);
			outputStream = new FileOutputStream(file);
			int pageCount = ibexFop(param, xmlFoString, outputStream);
			// On success the stream is closed here and nulled, so the finally block does not close
			// it again; on error the finally block closes it.
			outputStream.flush();
			outputStream.close();
			outputStream = null;
			
			// calculate how large the generated file is
			size = file.length()/(1024*1000.0);
			// Rounds half up to two decimals. For example, 1,500,000 bytes give 1.4648..., adding
			// 0.005 makes 1.4698..., times 100 cuts to 146, and the result is 1.46.
			size = (((int)((100*(size+0.005))))) / 100.0; // use 2 digits
			
			// The metadata starts with zero columns and grows through add.
			RowMetadata rm = new RowMetadata(PRINTFORMATTER_GENERATE_REPORT,0);
			rm.add(new ColumnMetadata(FILENAME, 5));					
			rm.add(new ColumnMetadata(URL, 5));		
			rm.add(new ColumnMetadata(PAGECOUNT, 5));


			row = rm.createRow();
			row.column(FILENAME).set(filename);		
			row.column(URL).set(url);
			row.column(PAGECOUNT).set(pageCount);
		} finally {
			if(outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			// If anything fails before the file is measured, size is still 0, so only completed
			// files add to "stat.pdf.size". The duration in seconds is recorded on every call,
			// failed ones included.
			if(size != 0) {
				GlobalRessources.getInstance().updateStat("stat.pdf.size", size);
			}
			GlobalRessources.getInstance().updateStat("stat.pdf", (System.currentTimeMillis()-startTime)/1000.0);
		}

		return row;

	}

	/**
	 * The first setHeader flag is true here, unlike in the Excel handler, and null columns are
	 * written as empty strings.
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

	/**
	 * Returns the column's text, or defaultValue when the column is missing or its text is null or
	 * empty.
	 */
	private String getValue(Row r, String name, String defaultValue) {
		if(r.getMetadata().columnExist(name)) {
			String s = r.column(name).toString();
			if(s == null || s.equals("")) {
				return defaultValue;
			} else {
				return s;
			}
		} else {
			return defaultValue;
		}
	}


	/**
	 * Synchronized on the handler instance, so calls through one instance run one at a time while
	 * they reconfigure the ibex4 logger and the user.dir system property. The FO text goes to a
	 * temporary file in the configured temp directory and is rendered from there into os. The
	 * temporary file is deleted afterwards, even when rendering fails.
	 */
	private synchronized int ibexFop(CBInfoParam param, String foString, OutputStream os) throws Exception {
		param.getLocalStringValue("jdaf.debug");
		String tmpDir = param.getLocalStringValue("cbinfo.temp.dir");
		File foTemp = File.createTempFile("pdf_",".fo", new File( tmpDir ));
		XmlWriter xmlWriter = new XmlWriter( foTemp );
		xmlWriter.writeXml( foString );

		try {
			// Debug or verbose selects a different logger level than the other branch, and both
			// branches replace the handlers with a single one writing to standard output.
			if ( StringUtil.isTrue(param.getLocalStringValue("jdaf.debug")) || StringUtil.isTrue(param.getLocalStringValue("jdaf.verbose")) ) {
				Logger.getLogger().setLevel(7).clearHandlers().addHandler( new StreamHandler( System.out ) );
				if ( StringUtil.isTrue(param.getLocalStringValue("jdaf.debug")) ) logger.debug( "input: " + foString );
			} else {
				Logger.getLogger().setLevel(8).clearHandlers().addHandler( new StreamHandler( System.out ) );
			}

			Generator.setRuntimeKey(IBEXKEY);

			String cfgDir = param.getLocalStringValue("cbinfo.config.dir");
			// user.dir is set for the whole JVM to the configured config directory before
			// rendering, and it is not restored afterwards.
			System.setProperty(USER_DIR, cfgDir);

			FODocument doc = new FODocument();
			FileInputStream foStream = new FileInputStream( foTemp );
			// The inner try closes the FO input stream even when generate throws, before the outer
			// finally deletes the file.
			try {
				doc.generate(foStream, os);
			} finally {
				foStream.close();
			}

			// The page count is read only after generate has finished writing into os.
			int pageCount = doc.getPageCount();
			doc = null;
			return pageCount;
		} finally {
			if ( foTemp != null && foTemp.exists() )
				foTemp.delete();
		}
	} 


}
