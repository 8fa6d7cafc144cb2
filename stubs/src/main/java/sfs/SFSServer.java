package sfs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Spatial Feature Service's REST server (the setting
 * cbinfo.sfs.rest.url.internal), which can't be had. It answers GET &lt;base&gt;/globalconfig from
 * the service's configuration file (the setting cbinfo.sfs.config), read anew on each request:
 * the globalconfig element's authenticationModel, and the permissions of the user element whose
 * ticket attribute equals the request's Ticket header. A request without a known ticket gets no
 * permissions.
 * <p>
 * Run: java sfs.SFSServer &lt;configfile&gt; [port] (default 8092); the base is /sfs/rest.
 */
public class SFSServer {

	private final HttpServer server;
	private final File config;

	public SFSServer(File config, int port) throws Exception {
		this.config = config;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sfs/rest/globalconfig", this::globalconfig);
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

	private void globalconfig(HttpExchange ex) throws java.io.IOException {
		int status = 200;
		String answer;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document conf = f.newDocumentBuilder().parse(config);
			Document out = f.newDocumentBuilder().newDocument();
			Element root = out.createElement("globalconfig");
			out.appendChild(root);
			NodeList model = conf.getElementsByTagName("authenticationModel");
			Element am = out.createElement("authenticationModel");
			am.setTextContent(model.getLength() > 0 ? model.item(0).getTextContent().trim() : "ticket");
			root.appendChild(am);
			Element permissions = out.createElement("permissions");
			root.appendChild(permissions);
			String ticket = ex.getRequestHeaders().getFirst("Ticket");
			NodeList users = conf.getElementsByTagName("user");
			for (int i = 0; ticket != null && i < users.getLength(); i++) {
				Element user = (Element) users.item(i);
				if (!ticket.equals(user.getAttribute("ticket")))
					continue;
				NodeList perms = user.getElementsByTagName("permission");
				for (int k = 0; k < perms.getLength(); k++)
					permissions.appendChild(out.importNode(perms.item(k), true));
			}
			StringWriter sw = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(out), new StreamResult(sw));
			answer = sw.toString();
		} catch (Exception e) {
			status = 500;
			answer = "<error>" + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</error>";
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		SFSServer s = new SFSServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8092);
		s.start();
		System.out.println("SFS REST server on http://localhost:" + s.getPort() + "/sfs/rest");
	}
}
