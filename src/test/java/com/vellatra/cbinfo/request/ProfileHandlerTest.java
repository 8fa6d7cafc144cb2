/*
 * Reads the shipped demo profile through the profile, language, permission and document cache
 * handlers, and checks how map requests leave profile state and temporary map files behind. The
 * site adds a custom English text file whose demo.where pattern fills {1} and {2} from the p1 and
 * p2 parameters, so Odense and Denmark give Odense lies in Denmark. Each test opens its own
 * session.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The profile, language and document cache handlers on the shipped demo profile, with a custom
 * text file of the test's.
 */
public class ProfileHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		RequestSite.start("", "WEB-INF/config/lang/custom/text_en_GB.properties", "demo.where={1} lies in {2}\n");
	}

	@Test
	public void profileThemesTextsAndCache() throws Exception
	{
		String sid = RequestSite.session();
		// get-themes2 returns nested composites: a themegroup holding a theme, each carrying its
		// fields as single columns.
		PComposite themes = call("profile", "get-themes2", q("sessionid", sid, "profile", "demo")).toPComposite();
		PComposite group = themes.get("themegroup").toPComposite();
		Assert.assertEquals("demo", group.get("name").toColumn().toString());
		PComposite theme = group.get("theme").toPComposite();
		Assert.assertEquals("demo-places", theme.get("name").toColumn().toString());
		Assert.assertEquals("demo_places_shp", theme.get("primarydatasource").toColumn().toString());

		// get-nodevalue evaluates an XPath on the profile XML, here the default map width
		// attribute.
		Row width = call("profile", "get-nodevalue", q("sessionid", sid, "profile", "demo", "xpath", "/profile/mapsize/default/@width")).toRow();
		Assert.assertEquals("400", width.column("nodevalue").toString());

		Assert.assertEquals("Odense lies in Denmark",
				call("language", "get-string", q("key", "demo.where", "p1", "Odense", "p2", "Denmark")).toColumn().toString());
		// the permission resources, described under the standard text's group name
		Assert.assertEquals("Resources/Administrator", call("com.vellatra.cbinfo.security.PermissionHandler", "get-resources", q("sessionid", sid))
				.toPComposite().get("resources").toRowList().row(0).column("description").toString());

		// clear takes no parameters and must report OK.
		Assert.assertEquals("OK", call("documentcache", "clear", "").toRow().column("message").toString());
	}

	@Test
	public void defaultThemesAreListedOnceAfterAPrintResolutionMap() throws Exception
	{
		String sid = RequestSite.session();
		// A map at 192 ppi is drawn first, and afterwards the profile's defaultthemes must still
		// hold demo-places exactly once.
		call("map", "get-map-data", q("sessionid", sid, "profile", "demo", "layers", "demo-places",
				"mapext", "440000 6040000 900000 6420000", "mapsize", "400 400", "ppi", "192"));
		Assert.assertEquals("demo-places", call("profile", "get-profile", q("sessionid", sid, "profile", "demo")).toRow()
				.column("defaultthemes").toString());
	}

	@Test
	public void rebuildingAProfileKeepsTheMapfileOfAProfileWhoseNameItStarts() throws Exception
	{
		Path profiles = RequestSite.root.resolve("WEB-INF/config/profiles");
		// demo2 is a copy of demo, so its name begins with demo's.
		Files.copy(profiles.resolve("demo.xml"), profiles.resolve("demo2.xml"));
		String map = q("sessionid", RequestSite.session(), "layers", "demo-places", "mapext", "440000 6040000 900000 6420000", "mapsize", "400 400");
		call("map", "get-map-data", map + "&profile=demo2");
		// The temporary map file for demo2, index 0, must exist after demo2's first map.
		File demo2 = new File(FileNames.getAbsTempMapFilename(GlobalRessources.getInstance().getCBInfoParam(), "demo2", 0, "map"));
		Assert.assertTrue(demo2.exists());
		// demo's file changed, so its next map rebuilds it
		Files.setLastModifiedTime(profiles.resolve("demo.xml"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
		call("map", "get-map-data", map + "&profile=demo");
		// Rebuilding demo must leave demo2's file, whose name begins with demo, in place.
		Assert.assertTrue(demo2.exists());
	}

	@Test
	public void unknownProfileIsRefused() throws Exception
	{
		try
		{
			// The error text must name the unknown profile.
			call("profile", "get-themes2", q("sessionid", RequestSite.session(), "profile", "nosuch"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
	}
}
