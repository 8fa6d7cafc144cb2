package com.vellatra.cbinfo.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WMS servlet (/wms, behind the tile filter) and the WFS servlet (/wfsserver) of the shipped
 * webapp, on its services.xml service "places": MapServer (mapserv) renders the places profile.
 */
public class OgcServletsTest {

	private static final String GETMAP = "/wms?servicename=places&SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=places&STYLES="
			+ "&SRS=EPSG:25832&BBOX=550000,6100000,600000,6350000&FORMAT=image/png";

	@BeforeClass
	public static void start() throws Exception {
		Webapp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Webapp.stop();
	}

	@Test
	public void wmsAnswersCapabilitiesAndDrawsTheMap() throws Exception {
		String caps = Webapp.get("/wms?servicename=places&SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1").text();
		assertTrue(caps, caps.contains("<WMT_MS_Capabilities") && caps.contains("<Name>places</Name>"));
		// The first request already advertises the address of the README's start
		assertTrue(caps, caps.contains("xlink:href=\"http://localhost:8080/wms?servicename=places&amp;\""));

		Webapp.Answer map = Webapp.get(GETMAP + "&WIDTH=200&HEIGHT=150");
		assertEquals("image/png", map.header("Content-Type"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(map.body));
		int red = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xffffff) == 0xff0000)
					red++;
		assertTrue("the three places are drawn: " + red, red > 30);

		// GetFeatureInfo on Aarhus (575000 6223000) answers its attributes
		String info = Webapp.get(GETMAP.replace("GetMap", "GetFeatureInfo") + "&QUERY_LAYERS=places&WIDTH=400&HEIGHT=2000&X=200&Y=1016&INFO_FORMAT=text/plain").text();
		assertTrue(info, info.contains("name = 'Aarhus'") && info.contains("pop = '285000'"));

		String unknown = Webapp.get("/wms?servicename=nosuch&SERVICE=WMS&REQUEST=GetCapabilities").text();
		assertTrue(unknown, unknown.contains("<ServiceExceptionReport>") && unknown.contains("Servicename 'nosuch' is not defined."));
	}

	@Test
	public void wfsAnswersCapabilitiesAndFeatures() throws Exception {
		String caps = Webapp.get("/wfsserver?servicename=places&SERVICE=WFS&VERSION=1.0.0&REQUEST=GetCapabilities").text();
		assertTrue(caps, caps.contains("<WFS_Capabilities") && caps.contains("<Name>places</Name>"));

		String features = Webapp.get("/wfsserver?servicename=places&SERVICE=WFS&VERSION=1.0.0&REQUEST=GetFeature&TYPENAME=places").text();
		assertTrue(features, features.contains("<wfs:FeatureCollection") && features.contains("<ms:name>Aarhus</ms:name>")
				&& features.contains("<ms:name>Odense</ms:name>") && features.contains("<gml:coordinates>575000.000000,6223000.000000</gml:coordinates>"));

		// The same GetFeature POSTed as a KVP form body
		String posted = Webapp.call("POST", "/wfsserver", "application/x-www-form-urlencoded",
				"servicename=places&SERVICE=WFS&VERSION=1.0.0&REQUEST=GetFeature&TYPENAME=places".getBytes("UTF-8"), null).text();
		assertTrue(posted, posted.contains("<wfs:FeatureCollection") && posted.contains("<ms:name>Aarhus</ms:name>"));

		// Without VERSION the default 1.0.0 is passed on
		String noVersion = Webapp.call("POST", "/wfsserver", "application/x-www-form-urlencoded",
				"servicename=places&SERVICE=WFS&REQUEST=GetFeature&TYPENAME=places".getBytes("UTF-8"), null).text();
		assertTrue(noVersion, noVersion.contains("<ms:name>Aarhus</ms:name>"));
	}

	@Test
	public void tileFilterTurnsAwayAClientPastItsLimit() throws Exception {
		// 4096 x 4096 is 256 tiles of 1000 each, past maxCount 60000 at once: the error image.
		Webapp.Answer refused = Webapp.get(GETMAP + "&WIDTH=4096&HEIGHT=4096");
		assertEquals("image/gif", refused.header("Content-Type"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/images/tilelimit.gif")), refused.body);

		// A map that is not tiled still passes.
		assertEquals("image/png", Webapp.get(GETMAP + "&WIDTH=300&HEIGHT=200").header("Content-Type"));
	}
}
