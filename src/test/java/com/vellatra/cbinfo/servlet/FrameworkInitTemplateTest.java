package com.vellatra.cbinfo.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.ModuleManager;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * The start-up servlet alone in a context on the shipped webapp: its init loads the site.
 */
public class FrameworkInitTemplateTest {

	@Test
	public void initLoadsTheSite() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase("src/main/webapp");
		context.addServlet(FrameworkInitTemplate.class, "/init").setInitOrder(0);
		server.setHandler(context);
		server.start();
		try {
			// Loaded by the init itself, not by a getter afterwards.
			assertTrue(ModuleManager.getInstance().moduleExists("demo"));
			GlobalRessources g = GlobalRessources.getInstance();
			assertEquals(new File("src/main/webapp").getCanonicalPath(), g.getRootDir());
			assertTrue(g.isOk());
			assertTrue(g.getDatasourceManager().datasourceExist("demo_places_shp"));
		} finally {
			server.stop();
		}
	}
}
