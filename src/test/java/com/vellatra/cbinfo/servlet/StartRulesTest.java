/*
 * Each test builds a throwaway webapp root with root, points the GlobalRessources singleton at it
 * and lets getCBInfoParam read the parameters; startFails returns whatever that throws. The last
 * test builds a Page straight from XML and, on URLParam requests, evaluates the page's validation
 * rule and its handler's condition, and applies its url-parameters.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.pagedispatcher.HandlerSpecification;
import com.vellatra.cbinfo.servlet.pagedispatcher.Page;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.URLParam;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the start rests on: the parameter file cbkort.ini or spatialmap.ini, the critical
 * parameters, and a page's validation rule, url-parameters and condition.
 */
public class StartRulesTest {

	/**
	 * A fresh temporary folder per test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A webapp root with the given files (name, text, ...) in WEB-INF/config. */
	private String root(String... files) throws Exception {
		File root = tmp.newFolder();
		File config = new File(root, "WEB-INF/config");
		config.mkdirs();
		// The arguments come in pairs of name and text; an odd count throws at files[i + 1].
		// root("spatialmap.ini", "config=cbinfo.xml") writes that single file.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(config, files[i]).toPath(), files[i + 1].getBytes("UTF-8"));
		}
		return root.getCanonicalPath();
	}

	private static Throwable startFails(String root) throws Exception {
		// The singleton is shared in the JVM, so the root set here stays in place for later users
		// of the same instance.
		GlobalRessources gres = GlobalRessources.getInstance();
		gres.setRootDir(root);
		try {
			// Throwable is caught because some start failures arrive as an Error rather than an
			// Exception, as exactlyOneIniFile checks.
			gres.getCBInfoParam();
		} catch (Throwable e) {
			return e;
		}
		// Reached only when nothing was thrown; the return after it only satisfies the compiler.
		Assert.fail("the start went on with root " + root);
		return null;
	}

	@Test
	public void exactlyOneIniFile() throws Exception {
		// Both cbkort.ini and spatialmap.ini present gives an Error starting "Only one of";
		// neither present gives "Unable to find either".
		Throwable both = startFails(root("cbkort.ini", "config=cbinfo.xml", "spatialmap.ini", "config=cbinfo.xml"));
		Assert.assertTrue(both.toString(), both instanceof Error && both.getMessage().startsWith("Only one of"));

		Throwable none = startFails(root());
		Assert.assertTrue(none.toString(), none instanceof Error && none.getMessage().startsWith("Unable to find either"));
	}

	@Test
	public void missingCriticalParameterStopsTheStart() throws Exception {
		// The parameter file sets only cbinfo.java.vendor.ignore, so the critical
		// cbinfo.mapserver.epsg is missing and the start throws a CbinfoConfigurationException.
		Throwable e = startFails(root("spatialmap.ini", "config=cbinfo.xml",
				"cbinfo.xml", "<params><param name=\"cbinfo.java.vendor.ignore\">true</param></params>"));
		Assert.assertTrue(e.toString(), e instanceof CbinfoConfigurationException
				&& e.getMessage().contains("'cbinfo.mapserver.epsg' is not defined"));
	}

	@Test
	public void pageValidationUrlParametersAndCondition() throws Exception {
		Page page = new Page(new CBInfoParam(), XMLTools2.createDomDocument(
				"<page name=\"p\" contenttype=\"json\"><validate>ds != ''</validate>"
				+ "<data handler=\"datasource\" operation=\"execute-command\" condition=\"ds = 'places'\">"
				+ "<url-parameters><url-parameter name=\"datasource\">\"demo_\" + ds</url-parameter>"
				+ "<url-parameter name=\"command\" value=\"read\"/></url-parameters></data></page>").getDocumentElement());
		// The page has one data element, so this is its only handler specification.
		HandlerSpecification hs = page.getFirstHandlerSpecifications();

		// The request's command=delete is later overwritten by the url-parameter's fixed value
		// "read".
		URLParam p = new URLParam("ds=places&command=delete");
		Assert.assertTrue(page.getValidationRule().evaluate(p.toRow()));
		// The condition is evaluated on a RowAdapter around the row; ds = 'places' holds here.
		Assert.assertTrue(hs.getCondition().evaluate(new RowAdapter(p.toRow())));
		hs.getHandlerParams().modifyURLParam(p);
		// The text of a url-parameter is an expression on the request, value= is taken as it is.
		Assert.assertEquals("demo_places", p.getString("datasource"));
		Assert.assertEquals("read", p.getString("command"));

		// ds=roads fails the condition, and an empty ds fails the validation rule ds != ''.
		Assert.assertFalse(hs.getCondition().evaluate(new RowAdapter(new URLParam("ds=roads").toRow())));
		Assert.assertFalse(page.getValidationRule().evaluate(new URLParam("ds=").toRow()));
	}
}
