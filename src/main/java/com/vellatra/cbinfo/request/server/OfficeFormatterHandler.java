/*
 * Turns the previous request's result into an .xlsx workbook. The PCollection is serialised to
 * XML, the requested XSLT stylesheet transforms it into a workbook specification, and
 * OfficeFormatter writes the workbook into a new temp file. The reply is one row with the file's
 * canonical path and a URL built from the configured temp URL, prefixed with the server URL when
 * one is set.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.officeformatter.OfficeFormatter;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XSLProcessor;
import com.vellatra.jdaf.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.xml.transform.Templates;

import org.w3c.dom.Document;

/**
 * This handler generates an Excel workbook and returns a filename and a url to the workbook through a pcollection
 */
public class OfficeFormatterHandler implements RequestHandlerInterface {
	private final static String UTF_8 = "UTF-8";
	private final static String NAME_FILENAME = "filename";
	private final static String NAME_URL = "url";

	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		String operationName = req.getOperationName();
		// Only 'format-excel' (any case) is handled; any other operation throws.
		if (operationName.equalsIgnoreCase("format-excel")) {
			FileOutputStream outputStream = null;
			try {
				CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
				Row inputRow = req.getInput().toRow();
				inputRow.getMetadata().setIgnoreColumnNotExist(true);
				// 'stylesheet' has no default, so an absent or empty value passes null to the
				// document cache.
				String styleSheetName = getValue(inputRow, "stylesheet", null);
				Templates styleSheetDoc = GlobalRessources.getInstance().getDocumentCache().getTemplates(styleSheetName);
				// Every input column becomes an XSLT parameter, and 'encoding' is set to UTF-8
				// when it is absent or empty.
				Properties p = inputRow.toProperties();
				String encoding = p.getProperty("encoding");
				if (encoding == null || encoding.equals("")) {
					encoding = UTF_8;
					p.setProperty("encoding", encoding);
				}
				String xmlString = getXmlString(sessionState, lastResult);
				String wbSpecText = XSLProcessor.transform(xmlString, styleSheetDoc, p);
				Document wbSpecDoc = XMLTools2.createDomDocument(wbSpecText);
				String url = null;
				String tempDir = param.getLocalStringValue("cbinfo.imagepath.dir");
				File file = null;
				// createTempFile gives a unique name in the image directory, and the URL joins
				// cbinfo.tmp.url with that name; '/tmp' and workBook123.xlsx give
				// '/tmp/workBook123.xlsx'.
				file = File.createTempFile("workBook", ".xlsx", new File(tempDir));
				String filename = file.getCanonicalPath();
				url = param.getLocalStringValue("cbinfo.tmp.url") + "/" + FileNames.getName(filename);
				String serverUrl = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.server.url");
				if (serverUrl != null && serverUrl.length() > 0) {
					url = serverUrl + url;
				}

				outputStream = new FileOutputStream(file);

				// When 'wbtemplate' is given, that template file is passed to OfficeFormatter
				// along with the spec; otherwise the workbook is built from the spec alone.
				String wbTemplateFile = getValue(inputRow, "wbtemplate", null);
				if (wbTemplateFile == null) {
					OfficeFormatter.writeWorkBook(wbSpecDoc, outputStream);
				} else {
					OfficeFormatter.writeWorkBook(wbSpecDoc, wbTemplateFile, outputStream);
				}

				RowMetadata rm = new RowMetadata("officeformatter.format-excel", 2);
				rm.set(0, new ColumnMetadata(NAME_FILENAME, 5));
				rm.set(1, new ColumnMetadata(NAME_URL, 5));
				Row r = rm.createRow();
				r.column(NAME_FILENAME).set(filename);
				r.column(NAME_URL).set(url);
				return r;
			} finally {
				// The stream is flushed and closed whether or not writing succeeded.
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
					outputStream = null;
				}
			}
		} else {
			throw new Exception("Unknown operation: " + operationName);
		}
	}

	/**
	 * Serialises the PCollection without row metadata or datatypes, keeps null columns, and writes
	 * nulls as the configured cbinfo.output.nullvalue.
	 */
	private String getXmlString(SessionState sessionState, PCollection pCol) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String encoding = UTF_8;
		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.setEncoding(encoding);
		xmlBuilder.setHeader(false, false, "");
		xmlBuilder.setSuppressNullColumns(false);
		xmlBuilder.setSuppressRowMetadata(true);
		xmlBuilder.setSuppressDatatypes(true);
		xmlBuilder.setEncodeSpecialASCII(false);
		xmlBuilder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue"));
		String xmlString = xmlBuilder.buildPCollection(pCol);
		return xmlString;
	}

	/**
	 * Returns defaultValue when the column is absent or its text is null or empty.
	 */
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

}
