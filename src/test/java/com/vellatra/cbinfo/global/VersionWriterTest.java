/*
 * Captures what CBInfoConst.main prints by swapping System.out for a buffer, restoring it in
 * finally even if main throws, then parses the text as properties and expects exactly one key,
 * version, equal to CBInfoConst.version.
 */
package com.vellatra.cbinfo.global;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

/**
 * The build's version writer (CBInfoConst's main): a properties file with the version.
 */
public class VersionWriterTest {

	@Test
	public void writesTheVersionAsProperties() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CBInfoConst.main();
		} finally {
			System.setOut(out);
		}
		Properties p = new Properties();
		p.load(new StringReader(buf.toString("UTF-8")));
		assertEquals(1, p.size());
		assertEquals(CBInfoConst.version, p.getProperty("version"));
	}
}
