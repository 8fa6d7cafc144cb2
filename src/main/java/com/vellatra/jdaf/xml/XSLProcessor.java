package com.vellatra.jdaf.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML documents and runs XSLT stylesheets over them with the JAXP processor.
 * Documents are parsed namespace aware, as a stylesheet document must be, and without loading
 * external entities.
 */
public class XSLProcessor {

	private static TransformerFactory transformerFactory = null;

	private XSLProcessor() {
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}

	private static synchronized TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance();
		}
		return transformerFactory;
	}

	/**
	 * Builds a document from a file name, or from XML text when the string starts with '&lt;'
	 * (leading whitespace aside), such as the output of a transform.
	 */
	public static Document buildDocument(String fileOrXml) throws Exception {
		if (fileOrXml.trim().startsWith("<")) {
			return newDocumentBuilder().parse(new InputSource(new StringReader(fileOrXml)));
		}
		return newDocumentBuilder().parse(new File(fileOrXml));
	}

	public static Document buildDocument(InputStream is) throws Exception {
		return newDocumentBuilder().parse(is);
	}

	/**
	 * Compiles a stylesheet document. Relative xsl:include and xsl:import refer to the
	 * document's own location.
	 */
	public static Templates createTemplates(Document xslDoc) throws Exception {
		return getTransformerFactory().newTemplates(new DOMSource(xslDoc, xslDoc.getDocumentURI()));
	}

	public static String transform(String xml, Templates templates, Properties params) throws Exception {
		return transform(new StreamSource(new StringReader(xml)), templates, params);
	}

	public static String transform(Document doc, Templates templates) throws Exception {
		return transform(doc, templates, null);
	}

	public static String transform(Document doc, Templates templates, Properties params) throws Exception {
		return transform(new DOMSource(doc), templates, params);
	}

	/**
	 * Writes the result to os, in the encoding that the stylesheet's xsl:output names.
	 */
	public static void transformToOutputStream(Source source, Templates templates, Properties params, OutputStream os) throws Exception {
		transform(source, templates, params, new StreamResult(os));
	}

	private static String transform(Source source, Templates templates, Properties params) throws Exception {
		StringWriter writer = new StringWriter();
		transform(source, templates, params, new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Each property becomes a stylesheet parameter (xsl:param) of the same name.
	 */
	private static void transform(Source source, Templates templates, Properties params, Result result) throws Exception {
		Transformer transformer = templates.newTransformer();
		if (params != null) {
			for (Enumeration e = params.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				transformer.setParameter(name, params.getProperty(name));
			}
		}
		transformer.transform(source, result);
	}
}
