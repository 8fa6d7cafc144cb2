/*
 * Writes an XML string to a file or a given stream, choosing the charset from the encoding
 * declared in the string itself. writeXml asks getEncoding for that name, falls back to
 * defaultResponseCharset, and otherwise uses the platform default.
 */
package com.vellatra.jdaf.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlWriter {

	private File file = null;
	private OutputStream os = null;
	private Pattern xmlEncodingPattern = null;
	private String defaultResponseCharset = null;

	/**
	 * @return the defaultResponseCharset
	 */
	public String getDefaultResponseCharset() {
		return defaultResponseCharset;
	}

	/**
	 * @param file
	 */
	public XmlWriter(File file) {
		// Chaining to the no-argument constructor compiles the encoding pattern; without it
		// getEncoding would fail on a null pattern.
		this();
		this.file = file;
	}

	/**
	 * @param os
	 */
	public XmlWriter(OutputStream os) {
		this();
		this.os = os;
	}

	/**
	 * writeXml
	 * 
	 * @param xmlString
	 * @throws Exception
	 */
	public void writeXml(String xmlString) throws Exception {
		String encoding = getEncoding(xmlString);

		Charset charset = null;
		if (encoding != null) {
			// Charset.forName throws for an unknown or illegal name, so a bad declared encoding
			// stops the write.
			charset = Charset.forName(encoding);
		}
		if (charset == null && defaultResponseCharset != null) {
			charset = Charset.forName(defaultResponseCharset);
		}

		BufferedWriter bw = null;
		try {
			if (os == null) {
				os = new FileOutputStream(file);
			}
			OutputStreamWriter osw = null;
			if (charset == null) {
				osw = new OutputStreamWriter(os);
			} else {
				osw = new OutputStreamWriter(os, charset);
			}
			bw = new BufferedWriter(osw);
			bw.write(xmlString);
		} finally {
			if (bw != null) {
				// Closing the BufferedWriter also closes the OutputStream beneath it, including a
				// stream the caller passed in.
				bw.close();
			}
			if (file != null) {
				// For file output the stream is dropped, so each writeXml call reopens the file
				// and overwrites it.
				os = null;
			}
		}
	}

	/**
	 * @param xmlString
	 * @return
	 */
	public String getEncoding(String xmlString) {

		// if local string starts with:
		// <?xml version="1.0" encoding="iso-8859-1"?>
		// localEncoding = iso-8859-1
		String encoding = null;
		// A declaration is only sought when "<?" starts the string; leading whitespace gives null.
		if (xmlString != null && xmlString.indexOf("<?") == 0) {
			Matcher m = xmlEncodingPattern.matcher(xmlString);
			boolean found = m.find();

			if (found) {
				// For example, <?xml encoding = "UTF-16"?> yields UTF-16; single quotes do not
				// match, giving null.
				encoding = m.group(1);
			}
		}
		return encoding;
	}

	/**
	 * @param defaultResponseCharset
	 *            the defaultResponseCharset to set
	 */
	public void setDefaultResponseCharset(String defaultResponseCharset) {
		this.defaultResponseCharset = defaultResponseCharset;
	}

	public XmlWriter() {
		xmlEncodingPattern = Pattern
				.compile(" encoding\\s*\\=\\s*\"([^\"]*)");
	}
}
