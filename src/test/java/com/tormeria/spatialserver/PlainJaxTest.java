/*
 * Checks that a theme object tree built in code marshals through PlainJax into XML with the
 * expected element and attribute layout, and that the same XML reads back into an equivalent tree.
 * The test builds a theme with one client layer, metadata and a line layer with two classes,
 * marshals it through the private helper and queries the text with XPath. It then unmarshals the
 * same bytes and marshals the result again, demanding identical text. Both directions share one
 * PlainJax instance.
 */
package com.tormeria.spatialserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormeria.spatialserver.core.config.elements.theme.ClientLayer;
import com.tormeria.spatialserver.core.config.elements.theme.Layer;
import com.tormeria.spatialserver.core.config.elements.theme.LayerClass;
import com.tormeria.spatialserver.core.config.elements.theme.LayerLabel;
import com.tormeria.spatialserver.core.config.elements.theme.LayerStyle;
import com.tormeria.spatialserver.core.config.elements.theme.Metadata;
import com.tormeria.spatialserver.core.config.elements.theme.Theme;
import com.tormeria.spatialserver.core.config.io.PlainJax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class PlainJaxTest
{
	/**
	 * Marshals into memory and decodes the bytes as UTF-8, so that two marshal runs can be
	 * compared as strings character for character.
	 */
	private static String marshall(PlainJax pj, Object o) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pj.getMarshaller().marshal(o, baos);
		return baos.toString("UTF-8");
	}

	/** A theme built and stored the way the user theme handler does it, read back as the profile reads it. */
	@Test
	public void testThemeRoundTrip() throws Exception
	{
		Theme theme = new Theme();
		ClientLayer cl = new ClientLayer();
		theme.addClientLayer(cl);
		// The flag is set only after the client layer is added to the theme, yet the XPath check
		// on singletile expects it in the output.
		cl.setSingletile(true);
		theme.setMetadata(new Metadata());
		Layer layer = new Layer();
		theme.addLayer(layer);
		layer.setDatasource("userdata.roads");
		layer.setType("LINE");
		layer.setEditable(true);
		layer.setClassitem("width");
		// Two classes with limits 5 and 10, so class[1] gets "([width] le 5)" and class[2] gets
		// "([width] le 10)", which the expression check reads back.
		for (String max : new String[] { "5", "10" })
		{
			LayerClass lc = new LayerClass();
			lc.setName("up to " + max);
			lc.setExpression("([width] le " + max + ")");
			LayerLabel label = new LayerLabel();
			label.setSize(10);
			lc.setLabel(label);
			LayerStyle ls = new LayerStyle();
			ls.setWidth(1);
			ls.setOutlinecolor("255 0 0");
			lc.addStyle(ls);
			layer.addClass(lc);
		}
		theme.getMetadata().setParamvalue("metadata.text", "Roads");
		// The two names differ only in case; the XML checks expect a single param named
		// "metadata.text" holding this second value, so the later set replaces the first.
		theme.getMetadata().setParamvalue("METADATA.TEXT", "Roads by width");

		PlainJax pj = new PlainJax();
		String xml = marshall(pj, theme);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		XPath xp = XPathFactory.newInstance().newXPath();
		assertEquals("true", xp.evaluate("/theme/clientlayers/clientlayer/singletile", doc));
		assertEquals("userdata.roads", xp.evaluate("/theme/layer/@datasource", doc));
		assertEquals("true", xp.evaluate("/theme/layer/@editable", doc));
		assertEquals("([width] le 10)", xp.evaluate("/theme/layer/class[2]/expression", doc));
		assertEquals("255 0 0", xp.evaluate("/theme/layer/class[1]/style/outlinecolor", doc));
		// Only the label gets a size, so the style has no size element and XPath gives the empty
		// string for the missing node.
		assertEquals("", xp.evaluate("/theme/layer/class[1]/style/size", doc));
		assertEquals("1", xp.evaluate("count(/theme/cbinfo-metadata/param)", doc));
		assertEquals("Roads by width", xp.evaluate("/theme/cbinfo-metadata/param[@name='metadata.text']", doc));

		// Reads the marshalled bytes again rather than the parsed DOM, so both directions go
		// through PlainJax.
		Theme back = (Theme) pj.getUnmarshaller().unmarshal(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("width", back.getLayerByIndex(0).getClassitem());
		assertEquals(2, back.getLayerByIndex(0).getClasses().size());
		assertTrue(back.getLayerByIndex(0).getClasses().get(1) instanceof LayerClass);
		assertEquals("Roads by width", back.getMetadata().getParamvalue("metadata.text"));
		// Marshalling the read-back theme must give the very same text, so any field lost or
		// reordered on the way in fails here.
		assertEquals(xml, marshall(pj, back));
	}
}
