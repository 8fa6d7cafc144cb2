/*
 * Sends PCollections, requests and envelopes through XmlBuilder and reads them back with
 * XmlParser, checking what survives: column types when metadata is written, plain strings
 * otherwise. places() is the shared input: one row with special characters and all three columns
 * set, and one row with only a name, which shows how nulls are written or left out. The output
 * switches are set in sequence on one builder, so each later check depends on the switches set
 * before it.
 */
package com.vellatra.jdaf.xml;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;

import org.junit.Assert;
import org.junit.Test;

/**
 * PCollections, requests and envelopes through XmlBuilder and back through XmlParser, and the
 * output options the servlet and the formatters set.
 */
public class XmlBuilderTest {

	/**
	 * The first row's name holds XML special characters and non-ASCII letters; the second row
	 * leaves pop and area null.
	 */
	private static RowList places() {
		RowList rl = new RowMetadata("place", new ColumnMetadata[] { new ColumnMetadata("name", 5), new ColumnMetadata("pop", 4),
				new ColumnMetadata("area", 2) }).createRowList();
		Row r = rl.createRow();
		r.column("name").set("Ærø <&> \"x\"");
		r.column("pop").set(6000L);
		r.column("area").set(88.5);
		r = rl.createRow();
		r.column("name").set("Fanø");
		return rl;
	}

	private static PCollection parse(String xml) throws Exception {
		XmlParser parser = new XmlParser();
		parser.parse(xml);
		return parser.getPCollection();
	}

	@Test
	public void roundTripWithMetadata() throws Exception {
		PComposite pc = new PComposite("result");
		pc.add(places());
		XmlBuilder builder = new XmlBuilder();
		builder.setHeader(true, false, "");
		String xml = builder.buildPCollection(pc);
		// setHeader(true, false, "") yields the UTF-8 declaration and a newline, followed by the
		// composite as root element with its name.
		Assert.assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pcomposite name=\"result\">"));
		// By default, non-ASCII letters become numeric references (Æ as &#198;, ø as &#248;). <, &
		// and > are escaped, while a double quote in text is left as it is.
		Assert.assertTrue(xml, xml.contains("&#198;r&#248; &lt;&amp;&gt; \"x\""));

		PComposite back = parse(xml).toPComposite();
		RowList rl = back.get("place").toRowList();
		Assert.assertEquals(2, rl.size());
		// With row metadata written, pop keeps type index 4 after parsing.
		Assert.assertEquals(4, rl.getMetadata().column("pop").getType().getIndex());
		Assert.assertEquals("Ærø <&> \"x\"", rl.row(0).column("name").toString());
		Assert.assertEquals(6000L, rl.row(0).column("pop").toLong());
		Assert.assertEquals(88.5, rl.row(0).column("area").toDouble(), 0);
		// A column that was never set parses back as null.
		Assert.assertTrue(rl.row(1).column("pop").isNull());
	}

	@Test
	public void outputOptions() throws Exception {
		XmlBuilder builder = new XmlBuilder();
		// With no XML declaration, the output starts at the root element.
		builder.setHeader(false, false, null);
		builder.setSuppressRowMetadata(true);
		builder.setSuppressDatatypes(true);
		builder.setSuppressNullColumns(true);
		builder.setEncodeSpecialASCII(false);
		String xml = builder.buildPCollection(places());
		Assert.assertFalse(xml.contains("rowmetadata") || xml.contains("type="));
		// With null columns suppressed, Fanø's row holds only its name column, indented two spaces
		// inside the row.
		Assert.assertTrue(xml.contains("<col name=\"name\">Fanø</col>\n  </row>"));

		builder.setSuppressNullColumns(false);
		// With null columns written again, each null column has "-" as its text.
		builder.setNullValue("-");
		xml = builder.buildPCollection(places());
		Assert.assertTrue(xml, xml.contains("<col name=\"pop\">-</col>"));

		// Without metadata or types the columns come back as strings, in the order first seen.
		RowList rl = parse(xml).toRowList();
		// Type index 5 for pop shows the parser falling back to strings, and the placeholder comes
		// back as the literal "-", not as null.
		Assert.assertEquals(5, rl.getMetadata().column("pop").getType().getIndex());
		Assert.assertEquals("-", rl.row(1).column("area").toString());

		// Names become element names, with spaces replaced by _ and a _ added before a leading
		// digit: "2 rows" gives _2_rows and "a b" gives a_b. The unset column still prints the "-"
		// set earlier.
		builder.setNameAsElement(true);
		xml = builder.buildPCollection(new RowMetadata("2 rows", new ColumnMetadata[] { new ColumnMetadata("a b", 5) }).createRow());
		Assert.assertEquals("<_2_rows>\n  <a_b>-</a_b>\n</_2_rows>\n", xml);
	}

	@Test
	public void envelopeRoundTrip() throws Exception {
		Row input = new RowMetadata("in", new ColumnMetadata[] { new ColumnMetadata("datasource", 5) }).createRow();
		input.column(0).set("test_mem");
		SimpleRequest req = new SimpleRequest("datasource", "execute-command");
		req.setInput(input);
		JDAFEnvelope env = new JDAFEnvelope("execute-request", 7, req);

		XmlBuilder builder = new XmlBuilder();
		// Timestamps are left out of the envelope; the test compares none.
		builder.setSuppressTimestamp(true);
		XmlParser parser = new XmlParser();
		parser.parse(builder.buildJDAFEnvelope(env));
		JDAFEnvelope back = parser.getJDAFEnvelope();
		Assert.assertEquals("execute-request", back.getAction());
		Assert.assertEquals(7, back.getSessionId());
		// The parsed request converts back to a SimpleRequest with its operation name and input
		// row; no output was set, so getOutput gives null.
		SimpleRequest sr = back.getRequest().toSimpleRequest();
		Assert.assertEquals("execute-command", sr.getOperationName());
		Assert.assertEquals("test_mem", sr.getInput().toRow().column("datasource").toString());
		Assert.assertNull(sr.getOutput());
	}

	@Test
	public void parserRejectsOtherDocuments() throws Exception {
		// A root element the parser doesn't handle gives null. An error document is turned into an
		// exception whose message contains "<error>".
		Assert.assertNull(parse("<empty/>"));
		try {
			parse("<error><servlet>x</servlet></error>");
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains("<error>"));
		}
	}
}
