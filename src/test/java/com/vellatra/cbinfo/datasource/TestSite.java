package com.vellatra.cbinfo.datasource;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * A site root made for a test, started through GlobalRessources as the webapp starts: the ini file,
 * the parameters, modules.xml with one module "dstest" whose datasources.xml is the test's, the
 * shipped standard datasources.xml, and in WEB-INF/data the webapp's data and the test's own.
 */
public class TestSite
{
	public static final String RES = "src/test/resources/com/vellatra/cbinfo/datasource/";

	public static Path root;

	/**
	 * @param datasources the module datasources.xml (a file under RES)
	 * @param params extra param lines for cbinfo.xml
	 */
	public static DatasourceManager start(String datasources, String params) throws Exception
	{
		root = Files.createTempDirectory("site");
		Path config = root.resolve("WEB-INF/config");
		Path module = config.resolve("modules/dstest");
		Files.createDirectories(module.resolve("datasources"));
		Files.createDirectories(config.resolve("datasources/standard"));
		write(config.resolve("spatialmap.ini"), "config=cbinfo.xml\n");
		write(config.resolve("cbinfo.xml"), "<params>\n"
				+ "<param name=\"cbinfo.java.vendor.ignore\">true</param>\n"
				+ "<param name=\"cbinfo.mapserver.epsg\">25832</param>\n"
				+ "<param name=\"cbinfo.modules.autodeploy\">false</param>\n"
				+ "<javaproperty name=\"hsqldb.method_class_names\">com.vellatra.cbinfo.datasource.impl.embedded.Routines.*</javaproperty>\n"
				+ params + "</params>\n");
		write(config.resolve("modules.xml"), "<modules><module name=\"dstest\" dir=\"" + module + "\"/></modules>\n");
		Files.copy(Paths.get("src/main/webapp/WEB-INF/config/datasources/standard/datasources.xml"),
				config.resolve("datasources/standard/datasources.xml"));
		Files.copy(Paths.get(RES + datasources), module.resolve("datasources/datasources.xml"));
		Path data = root.resolve("WEB-INF/data");
		Files.createDirectories(data);
		for (String dir : new String[] { "src/main/webapp/WEB-INF/data", RES + "data" })
		{
			try (Stream<Path> files = Files.list(Paths.get(dir)))
			{
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, data.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		GlobalRessources g = GlobalRessources.getInstance();
		g.setRootDir(root.toString());
		DatasourceManager dm = g.getDatasourceManager();
		// the loader logs a module's errors and goes on: a test fails on them
		Module m = g.getModuleManager().getModules().get(0);
		if (m.getLoadError() != null)
			throw new Exception(m.getLoadError());
		return dm;
	}

	public static File data(String name)
	{
		return root.resolve("WEB-INF/data").resolve(name).toFile();
	}

	private static void write(Path p, String s) throws Exception
	{
		Files.write(p, s.getBytes("UTF-8"));
	}
}
