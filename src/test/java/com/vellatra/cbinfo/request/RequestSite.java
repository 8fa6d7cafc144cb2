package com.vellatra.cbinfo.request;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.client.Handler;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * A site made for a handler test: a copy of the shipped webapp (src/main/webapp) in a temporary
 * directory, with a parameter file of the test's own named after cbinfo.xml in cbkort.ini, started
 * as the webapp starts it (GlobalRessources). Requests run in-process the way the program runs them
 * (session.client.Handler, the handlers CBInfoFactory registers).
 */
public class RequestSite
{
	public static Path root;

	/**
	 * @param params extra param lines for the test's parameter file
	 * @param files more files of the site: a path under the site's root, then its content, ...
	 */
	public static void start(String params, String... files) throws Exception
	{
		root = Files.createTempDirectory("site");
		Path webapp = Paths.get("src/main/webapp");
		try (Stream<Path> tree = Files.walk(webapp))
		{
			for (Path f : (Iterable<Path>) tree::iterator)
				Files.copy(f, root.resolve(webapp.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Path config = root.resolve("WEB-INF/config");
		write(config.resolve("cbkort.ini"), "config=cbinfo.xml,test.xml\n");
		write(config.resolve("test.xml"), "<params>\n"
				+ "<param name=\"cbinfo.private.tmp.dir\">[cbinfo.wwwroot.dir]/work/tmp</param>\n"
				+ "<param name=\"cbinfo.log.dir\">[cbinfo.wwwroot.dir]/work/log</param>\n"
				+ "<param name=\"cbinfo.wms.cache.dir\">[cbinfo.wwwroot.dir]/work/wmscache</param>\n"
				+ "<param name=\"cbinfo.embed.dir\">[cbinfo.wwwroot.dir]/work/embedded</param>\n"
				+ params + "</params>\n");
		for (int i = 0; i < files.length; i += 2)
			write(root.resolve(files[i]), files[i + 1]);
		GlobalRessources g = GlobalRessources.getInstance();
		g.setRootDir(root.toString());
		g.reloadIfNeeded();
	}

	/** The output of one request; the input is a URL query string. */
	public static PCollection call(String handler, String operation, String query) throws Exception
	{
		return Handler.call(request(handler, operation, query)).getOutput();
	}

	/**
	 * The output of a composite request whose requests each get the outputs of those before them
	 * (a page with resultpassing="all"); the arguments are handler, operation, query, handler, ...
	 */
	public static PCollection callAll(String... parts) throws Exception
	{
		return compose(JDAFRequestConst.SEMANTICS_ALL, parts);
	}

	/** As callAll, but each request gets the output of the one just before it (resultpassing="last"). */
	public static PCollection callLast(String... parts) throws Exception
	{
		return compose(JDAFRequestConst.SEMANTICS_LAST, parts);
	}

	private static PCollection compose(int semantics, String... parts) throws Exception
	{
		CompositeRequest cr = new CompositeRequest(semantics);
		for (int i = 0; i < parts.length; i += 3)
			cr.add(request(parts[i], parts[i + 1], parts[i + 2]));
		return Handler.call(cr).getOutput();
	}

	/** A new session's id. */
	public static String session() throws Exception
	{
		return call("session", "create-session-nocheck", "").toRow().column("sessionid").toString();
	}

	/** A query string of names and values: q("a", "1 2", "b", "x") gives "a=1+2&b=x". */
	public static String q(String... nameValues) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		return sb.toString();
	}

	public static void write(Path p, String s) throws Exception
	{
		Files.createDirectories(p.getParent());
		Files.write(p, s.getBytes("UTF-8"));
	}

	private static Request request(String handler, String operation, String query) throws Exception
	{
		SimpleRequest req = new SimpleRequest(handler, operation);
		req.setInput(new URLParam(query, "UTF-8").toRow());
		return req;
	}
}
