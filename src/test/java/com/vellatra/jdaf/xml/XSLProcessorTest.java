/*
 * Runs an XSL transformation the way the server does. DocumentCache reads bigplaces.xsl from the
 * test resources and compiles it into Templates, with test.region=Fyn available for [param]
 * expansion. XmlBuilder turns a row list into the input XML, XSLProcessor.transform applies the
 * templates with a minpop parameter, and XmlParser reads the output back as a row list. A second
 * test covers a missing stylesheet and a malformed XML file.
 */
package com.vellatra.jdaf.xml;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.Templates;

import org.junit.Assert;
import org.junit.Test;

/**
 * The stylesheet path of a transformation (as CBInfoRequestTransformation runs it): the
 * stylesheet read through DocumentCache with [param] expansion, the input built by XmlBuilder, the
 * output parsed by XmlParser.
 */
public class XSLProcessorTest {

	@Test
	public void transformThroughCache() throws Exception {
		JDAFParam param = new JDAFParam();
		param.setLocalStringValue("test.region", "Fyn");
		DocumentCache cache = new DocumentCache(param);
		// The stylesheet is found next to this class on the classpath and is passed to the cache
		// as an absolute file path.
		String xsl = new File(getClass().getResource("bigplaces.xsl").toURI()).getAbsolutePath();
		Templates templates = cache.getTemplates(xsl);
		// Compiled templates are cached by path, so the second call returns the same object.
		Assert.assertSame(templates, cache.getTemplates(xsl));

		RowList rl = new RowMetadata("place", new ColumnMetadata[] { new ColumnMetadata("name", 5), new ColumnMetadata("pop", 4) }).createRowList();
		Row r = rl.createRow();
		r.column("name").set("Ærø");
		r.column("pop").set(6000L);
		r = rl.createRow();
		r.column("name").set("Fanø");
		r.column("pop").set(60L);
		XmlBuilder builder = new XmlBuilder();
		// Non-ASCII letters such as Æ and ø are written as they are, not as character references.
		builder.setEncodeSpecialASCII(false);
		Properties p = new Properties();
		p.setProperty("minpop", "1000");
		// With minpop 1000, the test expects only Ærø (6000) to remain and Fanø (60) to be
		// dropped. The remaining row also gains a region column holding Fyn.
		String out = XSLProcessor.transform(builder.buildPCollection(rl), templates, p);

		XmlParser parser = new XmlParser();
		parser.parse(out);
		RowList big = parser.getPCollection().toRowList();
		Assert.assertEquals(1, big.size());
		Assert.assertEquals("Ærø", big.row(0).column("name").toString());
		Assert.assertEquals("Fyn", big.row(0).column("region").toString());
	}

	@Test
	public void missingAndBrokenFiles() throws Exception {
		DocumentCache cache = new DocumentCache(new JDAFParam());
		File dir = Files.createTempDirectory("xsltest").toFile();
		// A missing stylesheet gives null instead of an exception.
		Assert.assertNull(cache.getTemplates(new File(dir, "none.xsl").getAbsolutePath()));

		File broken = new File(dir, "broken.xml");
		Files.write(broken.toPath(), "<a><b></a>".getBytes("UTF-8"));
		try {
			// A malformed document throws with the file name in the message, and afterwards the
			// cache reports that path's status as "Error".
			cache.getDocument(broken.getAbsolutePath());
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage().contains("broken.xml"));
		}
		Assert.assertEquals("Error", cache.getStatusText(broken.getAbsolutePath()));
		broken.delete();
		dir.delete();
	}
}
