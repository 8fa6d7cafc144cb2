/*
 * Checks the map, legend, session and transformer handlers by rendering PNG maps and reading
 * single pixels back. Each map row names an image relative to cbinfo.imagepath.dir, which image()
 * opens. Most extents here become a 460 km square drawn at 400 pixels, which is 1150 m per pixel.
 * A place's pixel is therefore its offset in metres from the left edge at 440000 and from the top
 * at 6460000, divided by 1150. The demo places are drawn in red and the session's fr-dl-point
 * layer in blue.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.ScaleBars;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map, legend and transformer handlers: the demo profile's places drawn by MapServer
 * (mapserv), their legend icon, and a point transformed by PROJ's cs2cs.
 */
public class MapHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Two named scalebars with distinct heights let eachMapKeepsTheScalebarItSelected tell
		// which bar an instance selected.
		RequestSite.start("", "WEB-INF/config/misc/standard/scalebars.xml",
				"<scalebars><scalebar name=\"small\"><height>20</height></scalebar><scalebar name=\"large\"><height>40</height></scalebar></scalebars>");
	}

	/**
	 * Resolves the row's img name against the image directory and decodes it; ImageIO.read throws
	 * if that file cannot be read.
	 */
	private static BufferedImage image(Row map) throws Exception
	{
		return ImageIO.read(new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), map.column("img").toString()));
	}

	@Test
	public void mapLegendAndTransformation() throws Exception
	{
		String sid = RequestSite.session();
		// A 400 by 400 map of a 460 by 380 km extent; the reply's mapwidth echoes the requested
		// width.
		Row map = call("map", "get-map-data", q("sessionid", sid, "profile", "demo", "layers", "demo-places",
				"mapext", "440000 6040000 900000 6420000", "mapsize", "400 400")).toRow();
		Assert.assertEquals("400", map.column("mapwidth").toString());
		File png = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), map.column("img").toString());
		BufferedImage img = ImageIO.read(png);
		// Odense (588000 6140000) is drawn in red at its pixel on a transparent background; the map's
		// own extent is 460 km square
		double res = 460000.0 / 400;
		// With res 1150, Odense gives px = 148000 / 1150 = 128.7, cast to 128, and py = 320000 /
		// 1150 = 278.3, cast to 278. The top edge 6460000 is the extent's centre 6230000 plus half
		// of 460000.
		int px = (int) ((588000 - 440000) / res), py = (int) ((6460000 - 6140000) / res);
		// The mask drops the alpha byte, so only the RGB colour is compared.
		Assert.assertEquals(0xff0000, img.getRGB(px, py) & 0xffffff);
		// The top byte is alpha, and 0 means the corner pixel, far from any place, stays
		// transparent.
		Assert.assertEquals(0, img.getRGB(10, 10) >>> 24);

		// The legend result is a composite keyed by layer name, and demo-places has exactly one
		// class.
		RowList legend = call("legend", "get-legend-data", q("sessionid", sid, "profile", "demo", "layers", "demo-places")).toPComposite().get("demo-places").toRowList();
		Assert.assertEquals(1, legend.size());
		Assert.assertEquals("Places", legend.row(0).column("displayname").toString());
		// classindex 0 is that only class; the icon comes back as PNG bytes that must decode to an
		// image.
		Row icon = call("legend", "get-icon", q("sessionid", sid, "profile", "demo", "layer", "demo-places", "classindex", "0")).toRow();
		Assert.assertEquals("image/png", icon.column("imagetype").toString());
		Assert.assertNotNull(ImageIO.read(new ByteArrayInputStream(icon.column("image").toBytes())));

		// Converts Aarhus from EPSG:25832 metres to EPSG:4326 degrees through cs2cs.
		Row point = call("transformer", "transform-point", q("fromepsg", "25832", "toepsg", "4326", "x", "575000", "y", "6223000")).toRow();
		Assert.assertEquals(10.2071, point.column("x").toDouble(), 0.001);
		Assert.assertEquals(56.1461, point.column("y").toDouble(), 0.001);
	}

	@Test
	public void demoMapWithoutExtentDrawsThePlaces() throws Exception
	{
		// The page demo-map's input: the profile's extent and size; Aarhus (575000 6223000) in red
		Row map = call("map", "get-map-data", q("sessionid", RequestSite.session(), "profile", "demo")).toRow();
		BufferedImage img = ImageIO.read(new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), map.column("img").toString()));
		// 117 and 206 are Aarhus's pixel on the 1150 m grid: (575000 - 440000) / 1150 and (6460000
		// - 6223000) / 1150, truncated. The profile's own extent and size must therefore produce
		// that same grid.
		Assert.assertEquals(0xff0000, img.getRGB(117, 206) & 0xffffff);
	}

	@Test
	public void sessionsDynamicLayerIsDrawn() throws Exception
	{
		// The session's point in fr-dl-point's blue; nf-dl-line, asked for without session data, draws nothing
		String sid = RequestSite.session();
		// The point goes into the session's fr-dl-point data before the map is requested. That
		// layer is not listed in layers, yet the check below expects it drawn.
		call("session", "add-dynamiclayer-from-columns", q("sessionid", sid, "dynamiclayer", "fr-dl-point", "shape_wkt", "POINT(700000 6300000)"));
		Row map = call("map", "get-map-data", q("sessionid", sid, "profile", "demo", "layers", "demo-places nf-dl-line",
				"mapext", "440000 6040000 900000 6420000", "mapsize", "400 400")).toRow();
		BufferedImage img = ImageIO.read(new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), map.column("img").toString()));
		// Point 700000 6300000 falls at 260000 / 1150 and 160000 / 1150, truncated to 226 and 139.
		Assert.assertEquals(0x0000ff, img.getRGB(226, 139) & 0xffffff);
	}

	@Test
	public void wysiwygMapShowsEveryLayer() throws Exception
	{
		// Odense in the red places under the blue session point of fr-dl-point, drawn one layer at a time
		// in the demo profile's own format
		String sid = RequestSite.session();
		call("session", "add-dynamiclayer-from-columns", q("sessionid", sid, "dynamiclayer", "fr-dl-point", "shape_wkt", "POINT(700000 6300000)"));
		// No mapsize is passed, yet the checks use the 400-pixel grid, so the profile's default
		// size must apply.
		BufferedImage img = image(call("map", "get-wysiwyg-mapfile", q("sessionid", sid, "profile", "demo", "layers", "demo-places fr-dl-point",
				"mapext", "440000 6040000 900000 6420000")).toRow());
		Assert.assertEquals(0xff0000, img.getRGB(128, 278) & 0xffffff);
		Assert.assertEquals(0x0000ff, img.getRGB(226, 139) & 0xffffff);
	}

	@Test
	public void savedRowIsLocatedByItsId() throws Exception
	{
		String sid = RequestSite.session();
		String locate = q("sessionid", sid, "profile", "demo", "datasource", "demo_places_shp", "command", "read", "tempdatasource", "fr_tmp_ds_point",
				"dynamiclayer", "fr-dl-point", "layers", "demo-places", "mapext", "440000 6040000 900000 6420000");
		call("map", "locate-and-get-map-data", locate);
		// Row 1 of the saved locate result is Odense, and its id is what the second call passes as
		// pcolid.
		Object odense = call("session", "get-saved-values", q("sessionid", sid, "savename", "save-locate-result")).toRowList().row(1).getId();
		// pcolid is appended, URL-encoded, to the same query so that only that saved row is
		// located.
		Row map = call("map", "locate-and-get-map-data-use-saved-row", locate + "&pcolid=" + URLEncoder.encode(odense.toString(), "UTF-8")).toRow();
		// Odense alone in fr-dl-point's blue, over the red places
		BufferedImage img = image(map);
		// Odense's pixel turns blue while Aarhus at 117, 206 stays red, so only the chosen row
		// reached fr-dl-point.
		Assert.assertEquals(0x0000ff, img.getRGB(128, 278) & 0xffffff);
		Assert.assertEquals(0xff0000, img.getRGB(117, 206) & 0xffffff);
	}

	@Test
	public void locateWithoutCommandReadsTheDatasource() throws Exception
	{
		String sid = RequestSite.session();
		call("map", "locate-and-get-map-data", q("sessionid", sid, "profile", "demo", "datasource", "demo_places_shp", "tempdatasource", "fr_tmp_ds_point",
				"dynamiclayer", "fr-dl-point", "layers", "demo-places", "mapext", "440000 6040000 900000 6420000"));
		// Even without a command, the locate must read all three places of demo_places_shp and
		// save them.
		Assert.assertEquals(3, call("session", "get-saved-values", q("sessionid", sid, "savename", "save-locate-result")).toRowList().size());
	}

	@Test
	public void missingParameterIsRefused() throws Exception
	{
		try
		{
			// Both fromepsg and y are left out; the check requires only that y be named.
			call("transformer", "transform-point", q("toepsg", "4326", "x", "575000"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("'y'"));
		}
	}

	@Test
	public void pointExtentWithMinimumWidthIsCentred() throws Exception
	{
		// Aarhus (575000 6223000) as a point extent widened to at least 20 km: drawn in red at the centre
		Row map = call("map", "get-map-data", q("sessionid", RequestSite.session(), "profile", "demo", "layers", "demo-places",
				"mapext", "575000 6223000 575000 6223000", "displaybuffer", "20000 minimum", "mapsize", "400 400")).toRow();
		// A zero-size extent widened around one point must keep that point at the centre, pixel
		// 200, 200, of the 400 by 400 image.
		Assert.assertEquals(0xff0000, image(map).getRGB(200, 200) & 0xffffff);
	}

	@Test
	public void eachMapKeepsTheScalebarItSelected() throws Exception
	{
		// two map requests select their scalebars in turn; each reads its own
		ScaleBars first = ScaleBars.getInstance();
		first.findScaleBar("small");
		ScaleBars second = ScaleBars.getInstance();
		second.findScaleBar("large");
		Assert.assertEquals(20, first.getHeight());
		Assert.assertEquals(40, second.getHeight());
	}
}
