package com.vellatra.cbinfo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the content type of a process's output. A CGI program (such as MapServer) starts its
 * output with header lines ("Content-Type: image/png") ended by an empty line: these are read,
 * the type is taken from them and the header is skipped. Output without such a header is left
 * unread and its type guessed from its first bytes.
 */
public class ContentType {

	private static final int HEADER_MAX = 4096;

	/**
	 * @return true unless the type is a text type (text/..., or xml, json or html), or unknown
	 */
	public static boolean isBinary(String contentType) {
		if (contentType == null) return false;
		String t = contentType.toLowerCase();
		return !(t.startsWith("text") || t.indexOf("xml") >= 0 || t.indexOf("json") >= 0 || t.indexOf("html") >= 0);
	}

	/**
	 * @param in a stream that supports mark and reset
	 */
	public static String guessContentTypeFromStreamAndSkipHeader(InputStream in) throws IOException {
		in.mark(HEADER_MAX);
		byte[] head = new byte[HEADER_MAX];
		int n = 0;
		int read;
		while (n < head.length && (read = in.read(head, n, head.length - n)) != -1)
			n += read;
		String text = new String(head, 0, n, "ISO-8859-1");

		if (text.regionMatches(true, 0, "Content-Type:", 0, 13) || text.regionMatches(true, 0, "Status:", 0, 7)) {
			int end = text.indexOf("\r\n\r\n");
			int skip = end + 4;
			if (end < 0 || (text.indexOf("\n\n") >= 0 && text.indexOf("\n\n") < end)) {
				end = text.indexOf("\n\n");
				skip = end + 2;
			}
			if (end >= 0) {
				String type = null;
				for (String line : text.substring(0, end).split("\r?\n")) {
					if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) type = line.substring(13).trim();
				}
				in.reset();
				in.skip(skip);
				return type != null ? type : "text/plain";
			}
		}
		in.reset();

		if (n >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') return "image/png";
		if (n >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') return "image/gif";
		if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) return "image/jpeg";
		if (n >= 4 && ((head[0] == 'I' && head[1] == 'I' && head[2] == 42) || (head[0] == 'M' && head[1] == 'M' && head[3] == 42))) return "image/tiff";
		if (n >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') return "application/pdf";
		if (n >= 2 && head[0] == 'P' && head[1] == 'K') return "application/zip";
		String trimmed = text.trim();
		if (trimmed.startsWith("<?xml")) return "text/xml";
		if (trimmed.regionMatches(true, 0, "<html", 0, 5) || trimmed.regionMatches(true, 0, "<!doctype html", 0, 14)) return "text/html";
		for (int i = 0; i < n; i++) {
			int b = head[i] & 0xff;
			if (b < 0x09 || (b > 0x0d && b < 0x20 && b != 0x1b)) return "application/octet-stream";
		}
		return "text/plain";
	}
}
