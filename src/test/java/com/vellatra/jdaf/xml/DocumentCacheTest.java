/*
 * Reads XML configuration files through a DocumentCache set up in cache(). The parameters
 * test.module=roads and test.os=linux feed [name] substitution, a ParamGuard for [if:...] blocks
 * and an evaluator for ignore attributes. Each test writes files to a fresh temp directory, loads
 * them, checks which module names remain, and deletes the files. The tests also cover reuse of an
 * unchanged document, reloading after an included file changes, includes that may or must be
 * missing, and two files that include each other.
 */
package com.vellatra.jdaf.xml;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.session.server.IgnoreConfigNodesEvaluator;
import com.vellatra.cbinfo.session.server.ParamGuard;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Configuration files read through DocumentCache as the server sets it up
 * (GlobalRessources.initDocumentCache_step1): [param] expansion, [if:...] guards, ignore="..."
 * attributes, includes, and reloading when an included file changes.
 */
public class DocumentCacheTest {

	/**
	 * Writes the text as ISO-8859-1 bytes, the encoding the main file declares, replacing any
	 * existing file.
	 */
	private static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}

	private static DocumentCache cache() throws Exception {
		CBInfoParam param = new CBInfoParam();
		param.setLocalStringValue("test.module", "roads");
		param.setLocalStringValue("test.os", "linux");
		DocumentCache cache = new DocumentCache(param);
		cache.setTextGuard(new ParamGuard(param));
		cache.setIgnoreNodeEvaluator(new IgnoreConfigNodesEvaluator(param));
		// With the interval at 0, the next getDocument after a change to an included file sees
		// that change, as the reload check expects.
		cache.setDeepCheckIntervalInSec(0);
		return cache;
	}

	/**
	 * Joins the name attribute of every module element in document order, separated by spaces, for
	 * example "roads linuxonly included".
	 */
	private static String names(Document doc) throws Exception {
		NodeList nl = XMLTools.getNodeList(doc, "//module");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nl.getLength(); i++) {
			sb.append(XMLTools.getAttribute(nl.item(i), "name")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void readConfigFile() throws Exception {
		File dir = Files.createTempDirectory("doccache").toFile();
		File inc = write(dir, "inc.xml", "<more><module name=\"included\"/></more>");
		File main = write(dir, "modules.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
				+ "<modules>\n"
				+ "  <module name=\"[test.module]\"/>\n"
				+ "  [if:test.os = 'windows']\n"
				+ "  <module name=\"windowsonly\"/>\n"
				+ "  [endif]\n"
				+ "  <module name=\"linuxonly\" ignore=\"test.os = 'windows'\"/>\n"
				+ "  <module name=\"notonlinux\" ignore=\"test.os = 'linux'\"/>\n"
				+ "  <include src=\"" + inc.getAbsolutePath() + "\" nodes=\"/more/module\"/>\n"
				+ "</modules>\n");
		DocumentCache cache = cache();
		Document doc = cache.getDocument(main.getAbsolutePath());
		// [test.module] expands to roads, and the windows guard is false, so windowsonly is
		// dropped. The ignore condition holds only for notonlinux. The include adds the nodes that
		// /more/module selects in inc.xml.
		Assert.assertEquals("roads linuxonly included", names(doc));
		// The ignore attributes are also removed from the elements that are kept.
		Assert.assertNull(XMLTools.getNode(doc, "//@ignore"));
		// An unchanged file is served from the cache as the same Document object.
		Assert.assertSame(doc, cache.getDocument(main.getAbsolutePath()));

		// A change to the included file reloads the file that includes it.
		write(dir, "inc.xml", "<more><module name=\"changed\"/></more>");
		// Setting the time 5 seconds ahead gives the include a modification time that differs from
		// the one seen at the first load.
		inc.setLastModified(System.currentTimeMillis() + 5000);
		Thread.sleep(5);
		Assert.assertEquals("roads linuxonly changed", names(cache.getDocument(main.getAbsolutePath())));

		// The files are deleted before the directory, since File.delete does not remove a
		// directory that is not empty.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void guardInsideAFalseGuardIsNotUsed() throws Exception {
		File dir = Files.createTempDirectory("doccache").toFile();
		File main = write(dir, "modules.xml", "<modules>\n"
				+ "  [if:test.os = 'windows']\n"
				+ "  [if:test.module = 'roads']\n"
				+ "  <module name=\"windowsroads\"/>\n"
				+ "  [endif]\n"
				+ "  [endif]\n"
				+ "  <module name=\"a\"/>\n"
				+ "</modules>\n");
		// The inner guard is true but the outer one is false, so windowsroads is dropped and only
		// a remains.
		Assert.assertEquals("a", names(cache().getDocument(main.getAbsolutePath())));
		main.delete();
		dir.delete();
	}

	@Test
	public void missingInclude() throws Exception {
		File dir = Files.createTempDirectory("doccache").toFile();
		String missing = new File(dir, "missing.xml").getAbsolutePath();
		// With mustexist="false", a missing include is skipped. Without that attribute, the load
		// fails with a message containing "does not exist".
		File optional = write(dir, "optional.xml", "<modules><include src=\"" + missing + "\" mustexist=\"false\"/><module name=\"a\"/></modules>");
		File required = write(dir, "required.xml", "<modules><include src=\"" + missing + "\"/></modules>");
		DocumentCache cache = cache();
		Assert.assertEquals("a", names(cache.getDocument(optional.getAbsolutePath())));
		try {
			cache.getDocument(required.getAbsolutePath());
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		optional.delete();
		required.delete();
		dir.delete();
	}

	@Test
	public void filesThatIncludeEachOther() throws Exception {
		File dir = Files.createTempDirectory("doccache").toFile();
		// a.xml is only named here, so that b.xml can refer to its path before a.xml is written.
		File a = new File(dir, "a.xml");
		File b = write(dir, "b.xml", "<modules><include src=\"" + a.getAbsolutePath() + "\"/></modules>");
		write(dir, "a.xml", "<modules><include src=\"" + b.getAbsolutePath() + "\"/></modules>");
		DocumentCache cache = cache();
		try {
			// The test accepts the Circular reference error from either load; the second load
			// comes after a short sleep.
			cache.getDocument(a.getAbsolutePath());
			Thread.sleep(5);
			cache.getDocument(a.getAbsolutePath());
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("Circular reference"));
		}
		a.delete();
		b.delete();
		dir.delete();
	}
}
