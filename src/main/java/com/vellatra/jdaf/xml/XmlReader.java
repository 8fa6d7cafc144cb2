package com.vellatra.jdaf.xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a whole XML document from a file, stream or HTTP connection into a String. The charset
 * comes from the HTTP Content-Type header first, then a byte order mark or XML declaration, then
 * defaultCharset, then the platform default.
 */
public class XmlReader {

	private static final String UTF_8 = "UTF-8";
	private static final String UTF_16LE = "UTF-16LE";
	private static final String UTF_16BE = "UTF-16BE";
	private static final String UTF_32 = "UTF-32";

	private File file = null;
	private BufferedInputStream is = null;
	private HttpURLConnection httpUrlConnection = null;
	private Pattern xmlEncodingPattern = null;
	private Pattern httpHeaderEncodingPattern = null;
	private String defaultCharset = null;

	public XmlReader() {
		// <?xml version="1.0" encoding="ISO-8859-1"
		xmlEncodingPattern = Pattern
				.compile("<?xml .*\\s+encoding\\s*\\=\\s*[\\\"']\\s*(\\S*)\\s*[\\\"'].*?>");
		// Content-Type: text/html; charset=utf-8
		httpHeaderEncodingPattern = Pattern
				.compile(".*\\s+charset\\s*\\=\\s*\"?([^\\s\"]*).*");
	}

	/**
	 * @param file
	 */
	public XmlReader(File file) {
		this();
		this.file = file;
	}

	/**
	 * @param connection
	 * @throws Exception
	 */
	public XmlReader(HttpURLConnection connection) throws Exception {
		this();
		try {
			is = new BufferedInputStream(connection.getInputStream());
		} catch (Exception e) {
			// When the request fails, the error body is read and appended to the message, keeping
			// the original cause and stack trace. An empty body rethrows the original exception.
			InputStream errStream = connection.getErrorStream();
			if (errStream != null) {
				is = new BufferedInputStream(connection.getErrorStream());
				String response = readXml();
				if (response != null && !response.trim().equals("")) {

					Exception e2 = new Exception(e.getMessage() + ": "
							+ response, e);
					e2.setStackTrace(e.getStackTrace());
					throw e2;
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		}
		this.httpUrlConnection = connection;
	}

	/**
	 * @param is
	 */
	public XmlReader(InputStream is) {
		this();
		this.is = new BufferedInputStream(is);
	}

	/**
	 * close
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception {
		if (is != null) {
			is.close();
			is = null;
		}
		if (httpUrlConnection != null) {
			httpUrlConnection.disconnect();
			httpUrlConnection = null;
		}
	}

	/**
	 * @return the defaultCharset
	 */
	public String getDefaultCharset() {
		return defaultCharset;
	}

	/**
	 * Charset used when no encoding can be detected (e.g. ISO-8859-1)
	 * 
	 * @param defaultCharset
	 *            the defaultCharset to set
	 */
	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = defaultCharset;
	}

	public String readXml() throws Exception {

		if (is == null) {
			if (file == null) {
				throw new Exception("No inputstream available");
			} else {
				is = new BufferedInputStream(new FileInputStream(file));
			}
		}

		String encoding = null;
		try {
			// Detection failures are ignored, and the charset then falls back to defaultCharset.
			encoding = getEncoding(is);
		} catch (Exception e) {
			// ignore. use defaultCharset
		}

		Charset charset = null;
		if (encoding != null) {
			// A detected name that Charset does not know throws out of readXml. Only
			// defaultCharset gets the UTF-8 fallback.
			charset = Charset.forName(encoding);
		}
		if (charset == null && defaultCharset != null) {
			try {
				charset = Charset.forName(defaultCharset);
			} catch (Exception e) {
				charset = Charset.forName(UTF_8);
			}
		}

		BufferedReader br = null;
		try {
			InputStreamReader isr = null;
			// With neither a detected encoding nor defaultCharset, the platform default charset is
			// used.
			if (charset == null) {
				isr = new InputStreamReader(is);
			} else {
				isr = new InputStreamReader(is, charset);
			}
			br = new BufferedReader(isr);
			// Read everything
			StringBuilder result = new StringBuilder(16 * 1024);
			final char[] buf = new char[4096];
			for (int count = br.read(buf); count > 0; count = br.read(buf)) {
				result.append(buf, 0, count);
			}
			return result.toString();
		} finally {
			// Closing the reader also closes the underlying stream.
			if (br != null) {
				br.close();
				br = null;
			}
		}
	}

	public String getEncoding() throws Exception {
		// Without a stream the file is opened, so file must be set in that case.
		if (is == null) {
			FileInputStream fis = new FileInputStream(file);
			is = new BufferedInputStream(fis);
		}
		return getEncoding(is);
	}

	/**
	 * Peeks at the stream without consuming it, except that a UTF-8 BOM is left skipped. Returns
	 * null when nothing is found. Relies on mark/reset, hence BufferedInputStream.
	 */
	public String getEncoding(BufferedInputStream is) throws Exception {
		String encoding = null;

		// first try to get encoding from http headers
		if (encoding == null && httpUrlConnection != null) {
			// A header charset takes precedence over any BOM or declaration. The pattern needs
			// whitespace before "charset", so "text/html; charset=utf-8" yields "utf-8".
			String contentType = httpUrlConnection.getContentType();
			if (contentType != null) {
				Matcher m = httpHeaderEncodingPattern.matcher(contentType);
				boolean found = m.find();

				if (found) {
					encoding = m.group(1);
				}
			}
		}

		if (UTF_8.equalsIgnoreCase(encoding)) {
			// a UTF-8 BOM is skipped also when the header gives the charset
			byte[] bom = { 0, 0, 0 };
			is.mark(3);
			if (is.read(bom, 0, 3) != 3
					|| !matches(bom, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF)) {
				is.reset();
			}
		}

		if (encoding == null) {
			// try xml / byte order mark
			/*
			* The XML Document can be encoded in a variety of charsets, and if a BOM is present it indicates how the XML is encoded.
			* To read the XML we need to read code units that we can then apply bit manipulation to derive the bytes. The code units
			* will vary in size according to the charset which means we need to know the charset to be able to read the stream. Note
			* the XML header itself is written in ASCII, which means we could read the XML header as as ASCII and establish the
			* encoding and be certain we haven't missed anything if the header is not preceeded by a BOM. However, if we have a BOM then
			* we were wrong and the code unit sizing may not be valid, requiring us to restart reading the stream with the correct code
			* unit size. This is ugly and error prone, so it's best to determine the encoding of the stream before reading it to see if
			* there is a declared encoding or a BOM present.
			* 
			* The following is adapted from XML spec 4.3.3 Character Encoding in Entities:
			* 
			* EF BB BF UTF-8, ISO 10646 (UCS-4) Order 00 00 FE FF UCS-4, unusual octet order (2143) 00 00 FF FE UCS-4, unusual octet
			* order (3412) FE FF 00 00 UTF-16, big-endian FF FE 00 00 UTF-16, little-endian 00 00 00 3C UTF-32, big-endian (1234) 3C
			* 00 00 00 UTF-32, little-endian (4321) 00 00 3C 00 UCS-4 unusual octet order (3412) 00 3C 00 00 UCS-4 unusual octet
			* order (2143) 00 3C 00 3F UTF-16, big-endian, no Byte Order Mark (and thus, strictly speaking, in error) 3C 00 3F 00
			* UTF-16, little-endian, no Byte Order Mark (and thus, strictly speaking, in error) 3C 3F 78 6D UTF-8, ISO 646, ASCII or
			* similar, as well as the 7-bit escape-based encodings
			*/

			byte[] b = { 0, 0, 0, 0 };
			int skip_byte_count = 0;
			try {

				// The mark must cover every byte read before the reset in the finally block. At
				// most 2 + 1000 = 1002 bytes are read for the header scan, which stays within
				// 1024. Reading past the limit can invalidate the mark, and reset then throws.
				is.mark(1024);
				// A short stream leaves the unread positions at their initial zeros. An empty
				// stream matches no pattern, the header scan finds nothing, and encoding stays
				// null.
				is.read(b, 0, 4);
				is.reset();

				// The four-byte patterns are tested first because FF FE 00 00 also begins with FF
				// FE. For the same reason the UTF-16 test below also requires bytes 2 and 3 not
				// both zero.
				if (matches(b, (byte) 0x3C, (byte) 0x00, (byte) 0x00,
						(byte) 0x00)) {

					// little-endian without BOM
					encoding = "UTF-32LE";

				} else if (matches(b, (byte) 0x00, (byte) 0x00, (byte) 0xFE,
						(byte) 0xFF)
						|| matches(b, (byte) 0x00, (byte) 0x00, (byte) 0xFF,
								(byte) 0xFE)
						|| matches(b, (byte) 0xFF, (byte) 0xFE, (byte) 0x00,
								(byte) 0x00)
						|| matches(b, (byte) 0xFE, (byte) 0xFF, (byte) 0x00,
								(byte) 0x00)
						|| matches(b, (byte) 0x3C, (byte) 0x00, (byte) 0x00,
								(byte) 0x00)
						|| matches(b, (byte) 0x00, (byte) 0x3C, (byte) 0x00,
								(byte) 0x00)
						|| matches(b, (byte) 0x00, (byte) 0x00, (byte) 0x3C,
								(byte) 0x00)
						|| matches(b, (byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x3C)) {

					// Byte Order Mark (BOM) / some special 'uninitialized' bytes
					encoding = UTF_32;

				} else if (matches_byte_2_and_3_not_both_zero(b, (byte) 0xFE,
						(byte) 0xFF)
						|| matches_byte_2_and_3_not_both_zero(b, (byte) 0xFF,
								(byte) 0xFE)) {

					// Byte Order Mark (BOM)
					encoding = "UTF-16";

				} else if (matches(b, (byte) 0x00, (byte) 0x3C, (byte) 0x00,
						(byte) 0x3F)) {

					// without BOM
					encoding = UTF_16BE;

				} else if (matches(b, (byte) 0x3C, (byte) 0x00, (byte) 0x3F,
						(byte) 0x00)) {

					// without BOM
					encoding = UTF_16LE;

				} else if (matches(b, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF)) {

					// Byte Order Mark (BOM)
					encoding = UTF_8;
					// we have to skip the BOM bytes when XML parsing
					skip_byte_count = 3;
					is.read(b, 0, skip_byte_count);

				} else if (matches(b, (byte) 0x3C, (byte) 0x3F, (byte) 0x78,
						(byte) 0x6D)) {

					// technically UTF-8, but the encoding may be declared in the XML document,
					// which is looked up below.
					encoding = null;
				}

				// none of above - look for an encoding declaration in the xml header
				if (encoding == null) {
					byte[] buf = new byte[2];
					if (is.read(buf, 0, 2) == 2) {
						// Collects bytes up to and including the first '>', at most 1000 of them
						// or until end of stream. Each byte is taken as one char, and that text is
						// searched for an encoding attribute.
						if ((buf[0] == '<') && (buf[1] == '?')) {
							// <? (xml)
							// could be xml header
							StringBuilder sb = new StringBuilder("<!");

							// Prevent potential exploit if the stream is actually really big and doesn't have a '>' when it should.
							// 1000 bytes allows for illegal comments within the preamble.
							for (int i = 0; i < 1000 && buf[0] != '>' && is.read(buf, 0, 1) >= 1; i++) {
								sb.append((char) buf[0]);
							}

							if (sb != null) {
								Matcher m = xmlEncodingPattern.matcher(sb);
								boolean found = m.find();

								if (found) {
									encoding = m.group(1);
								}
							}
						}
					}
				}

			} finally {
				// Rewinds to the mark so the caller reads from the first byte. After a UTF-8 BOM,
				// its three bytes are consumed again here so the decoded text does not start with
				// them.
				is.reset();
				if (skip_byte_count > 0) {
					is.read(b, 0, skip_byte_count);
				}
			}
		}

		return encoding;
	}

	/**
	 * @param b
	 * @param b0
	 * @param b1
	 * @param b2
	 * @param b3
	 * @return
	 */
	private boolean matches(byte[] b, byte b0, byte b1, byte b2, byte b3) {
		return b[0] == b0 && b[1] == b1 && b[2] == b2 && b[3] == b3;
	}

	/**
	 * @param b
	 * @param b0
	 * @param b1
	 * @param b2
	 * @return
	 */
	private boolean matches(byte[] b, byte b0, byte b1, byte b2) {
		return b[0] == b0 && b[1] == b1 && b[2] == b2;
	}

	/**
	 * @param b
	 * @param b0
	 * @param b1
	 * @return
	 */
	private boolean matches_byte_2_and_3_not_both_zero(byte[] b, byte b0,
			byte b1) {
		return b[0] == b0 && b[1] == b1 && (b[2] != 0 || b[3] != 0);
	}
}
