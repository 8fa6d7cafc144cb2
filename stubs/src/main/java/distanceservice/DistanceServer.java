package distanceservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Danish distance and geocode web service (the setting
 * cbinfo.geocode.distanceservice) that the geocode handler posts addresses to; the real service
 * can't be had. It answers "Cmd=LookupXY" for a street name, house number and post code with one
 * line "100 &lt;x&gt; &lt;y&gt;" (EPSG:25832), "101 0 0" when the address is unknown and "102 0 0"
 * when UID or PWD is missing; another command gets "103 0 0". The addresses are those of the
 * geo-key stand-in's data (dk/evvania/kortforsyningen/v3_0/geokeys.xml, or the file -Dgeokeys.data
 * names): each address element with the street name and post code of the elements around it.
 * <p>
 * Run: java distanceservice.DistanceServer [port] (default 8091); the service's path is
 * /AfstandRemote.asp.
 */
public class DistanceServer {

	private final HttpServer server;
	private final Map<String, String> addresses = new HashMap<String, String>();

	public DistanceServer(int port) throws Exception {
		String file = System.getProperty("geokeys.data");
		InputStream in = file != null ? new java.io.FileInputStream(file)
				: DistanceServer.class.getResourceAsStream("/dk/evvania/kortforsyningen/v3_0/geokeys.xml");
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			NodeList nl = d.getElementsByTagName("address");
			for (int i = 0; i < nl.getLength(); i++) {
				Element a = (Element) nl.item(i);
				addresses.put(key(inherited(a, "streetName"), a.getAttribute("streetBuildingIdentifier"), inherited(a, "postCodeIdentifier")),
						a.getAttribute("x") + " " + a.getAttribute("y"));
			}
		} finally {
			in.close();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/AfstandRemote.asp", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static String inherited(Element e, String attribute) {
		for (Node n = e; n instanceof Element; n = n.getParentNode()) {
			if (((Element) n).hasAttribute(attribute))
				return ((Element) n).getAttribute(attribute);
		}
		return "";
	}

	private static String key(String street, String number, String postcode) {
		return street.trim().toLowerCase() + "|" + number.trim().toLowerCase() + "|" + postcode.trim();
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (ex.getRequestURI().getRawQuery() != null)
			body = ex.getRequestURI().getRawQuery() + "&" + body;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String answer;
		if (isEmpty(form.get("UID")) || isEmpty(form.get("PWD")))
			answer = "102 0 0";
		else if (!"LookupXY".equals(form.get("Cmd")))
			answer = "103 0 0";
		else {
			String xy = addresses.get(key(value(form, "FraVejNavn"), value(form, "FraHusNr"), value(form, "FraPostNr")));
			answer = xy == null ? "101 0 0" : "100 " + xy;
		}
		byte[] b = (answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String value(Map<String, String> form, String name) {
		String s = form.get(name);
		return s == null ? "" : s;
	}

	public static void main(String[] args) throws Exception {
		DistanceServer s = new DistanceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		s.start();
		System.out.println("Distance service on http://localhost:" + s.getPort() + "/AfstandRemote.asp");
	}
}
