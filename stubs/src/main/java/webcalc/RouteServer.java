/*
 * Answers routing requests on a loopback socket. Each accepted connection gets its own daemon
 * thread, which buffers the incoming text and answers every complete calcrequest, in arrival
 * order, on the same socket. Each request is parsed as XML. Its network is loaded once per
 * database name and cached under a lock. It is then answered in one of two ways. A point check
 * projects the coordinate onto every road part. A calculation runs one Dijkstra search over road
 * end nodes from the start point, then builds each target's path from that search's times and
 * predecessor roads. Any exception becomes a calcresult whose status carries an error code and the
 * exception message.
 */
package webcalc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the routing calculation server (CB WebCalc) that the route finder and the nearest
 * finder reach through com.vellatra.cbinfo.util.CBCalc.CBCalcClient; the real server can't be had.
 * It answers the client's XML requests on a socket on localhost: "xyvalidate" (the network point
 * nearest to a coordinate) and the distance/time calculation (distances, times, routes with their
 * WKT, and isocron points) over a road network read from a file.
 * <p>
 * A database is a network file "&lt;database&gt;.csv" in the directory of -Dwebcalc.dir (by default
 * the resources of this package): one road a line, "id;name;speed in km/h;LINESTRING(...)".
 * Roads meet where their end points coincide; every road is two-way. A network point is
 * (road, vertex, position): position is the fraction along the road's part from that vertex to the
 * next. The fastest route is found; distances are in metres and times in seconds.
 * <p>
 * Run: java webcalc.RouteServer [port] (default 2002).
 */
public class RouteServer implements Runnable {

	private final ServerSocket server;
	private final Map<String, Network> networks = new HashMap<String, Network>();

	public RouteServer(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(this, "route-server");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws Exception {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "route-connection");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
				int end;
				while ((end = buf.indexOf("</calcrequest>")) >= 0) {
					String request = buf.substring(0, end + "</calcrequest>".length());
					buf.delete(0, end + "</calcrequest>".length());
					out.write(answer(request).getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (Exception e) {
			// connection ended
		}
	}

	/**
	 * The answer to one calcrequest document.
	 */
	String answer(String request) {
		String id = "";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(request.trim())));
			Element root = d.getDocumentElement();
			Element msg = child(root, "message");
			id = msg == null ? "" : msg.getAttribute("id");
			Element db = child(root, "database");
			Network net = network(db == null ? "" : db.getAttribute("connection"));
			Element dbrequest = child(root, "dbrequest");
			if (dbrequest != null) {
				if (!dbrequest.getAttribute("type").equals("xyvalidate"))
					return error(id, 2, "Unsupported request type '" + dbrequest.getAttribute("type") + "'");
				Element p = child(dbrequest, "point");
				return validateXY(id, net, Double.parseDouble(p.getAttribute("x")), Double.parseDouble(p.getAttribute("y")),
						Double.parseDouble(p.getAttribute("radius")));
			}
			return calculate(id, net, root);
		} catch (Exception e) {
			return error(id, 1, String.valueOf(e.getMessage()));
		}
	}

	private synchronized Network network(String name) throws Exception {
		if (!name.matches("[A-Za-z0-9_]+"))
			throw new Exception("Unknown database '" + name + "'");
		Network net = networks.get(name);
		if (net == null) {
			String dir = System.getProperty("webcalc.dir");
			List<String> lines;
			if (dir != null) {
				lines = Files.readAllLines(Paths.get(dir, name + ".csv"), StandardCharsets.UTF_8);
			} else {
				InputStream in = RouteServer.class.getResourceAsStream(name + ".csv");
				if (in == null)
					throw new Exception("Unknown database '" + name + "'");
				lines = new ArrayList<String>();
				try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					for (String line; (line = r.readLine()) != null;)
						lines.add(line);
				}
			}
			net = new Network(lines);
			networks.put(name, net);
		}
		return net;
	}

	private String validateXY(String id, Network net, double x, double y, double radius) {
		Location loc = net.nearest(x, y);
		StringBuilder sb = header(id, 0, "");
		sb.append("<dbresults>");
		if (loc == null) {
			sb.append("<validateresult code=\"2\" text=\"The network has no roads\"/>");
		} else {
			// The nearest point is given also when it is farther away than the radius
			if (loc.dist > radius)
				sb.append("<validateresult code=\"1\" text=\"No road within ").append(radius).append(" m\"/>");
			else
				sb.append("<validateresult code=\"0\" text=\"OK\"/>");
			sb.append(String.format(Locale.ROOT, "<point segment=\"%d\" vertex=\"%d\" position=\"%f\" x=\"%.2f\" y=\"%.2f\"/>", loc.road.id,
					loc.vertex, loc.position, loc.x, loc.y));
		}
		sb.append("</dbresults></calcresult>");
		return sb.toString();
	}

	private String calculate(String id, Network net, Element root) throws Exception {
		Element from = child(root, "frompoint");
		if (from == null)
			return error(id, 3, "frompoint missing");
		Location start = net.location(from);
		Element opts = child(root, "returnoptions");
		boolean disttime = opts == null || "true".equals(text(child(opts, "disttime")));
		Element routeOpt = opts == null ? null : child(opts, "route");
		boolean route = routeOpt != null && "true".equals(text(routeOpt));
		boolean routewkt = routeOpt != null && "true".equals(routeOpt.getAttribute("wkt"));
		String srid = routeOpt == null ? "-1" : routeOpt.getAttribute("srid");
		Element isoOpt = opts == null ? null : child(opts, "isocron");
		boolean isocron = isoOpt != null && "true".equals(text(isoOpt));

		Search search = net.search(start);
		StringBuilder sb = header(id, 0, "");
		sb.append("<calcresults>");
		NodeList tos = root.getElementsByTagName("topoint");
		List<Path> paths = new ArrayList<Path>();
		for (int i = 0; i < tos.getLength(); i++)
			paths.add(search.pathTo(net.location((Element) tos.item(i))));
		if (disttime) {
			sb.append("<disttime>");
			for (int i = 0; i < paths.size(); i++) {
				Path p = paths.get(i);
				sb.append(String.format(Locale.ROOT, "<point no=\"%d\" distance=\"%.1f\" time=\"%.1f\" price=\"0\" error=\"%d\"/>", i,
						p == null ? -1 : p.distance, p == null ? -1 : p.time, p == null ? 1 : 0));
			}
			sb.append("</disttime>");
		}
		if (route) {
			sb.append("<routes>");
			for (int i = 0; i < paths.size(); i++) {
				Path p = paths.get(i);
				sb.append("<route pointno=\"").append(i).append("\" error=\"").append(p == null ? 1 : 0).append("\">");
				for (int k = 0; p != null && k < p.pieces.size(); k++) {
					Piece pc = p.pieces.get(k);
					sb.append(String.format(Locale.ROOT, "<segment segid=\"%d\" frompos=\"%.2f\" topos=\"%.2f\" distance=\"%.1f\" time=\"%.1f\" price=\"0\" vejnavn=\"%s\"",
							pc.road.id, pc.from, pc.to, Math.abs(pc.to - pc.from), Math.abs(pc.to - pc.from) / pc.road.speed, escape(pc.road.name)));
					if (routewkt)
						sb.append(" wkt=\"SRID=").append(srid).append(';').append(pc.road.wkt(pc.from, pc.to)).append('"');
					sb.append("/>");
				}
				sb.append("</route>");
			}
			sb.append("</routes>");
		}
		if (isocron) {
			double maxcost = Double.parseDouble(isoOpt.getAttribute("maxcost"));
			sb.append("<isocron>");
			int no = 0;
			for (int node = 0; node < net.nodes.size(); node++) {
				if (search.time[node] <= maxcost) {
					double[] c = net.nodes.get(node);
					sb.append(String.format(Locale.ROOT, "<point no=\"%d\" x=\"%.2f\" y=\"%.2f\" cost=\"%.1f\"/>", no++, c[0], c[1], search.time[node]));
				}
			}
			sb.append("</isocron>");
		}
		sb.append("</calcresults></calcresult>");
		return sb.toString();
	}

	private static StringBuilder header(String id, int error, String text) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<calcresult>");
		sb.append("<message id=\"").append(escape(id)).append("\"/>");
		sb.append("<calcstatus error=\"").append(error).append("\"/>");
		sb.append("<errortext>").append(escape(text)).append("</errortext>");
		return sb;
	}

	private static String error(String id, int code, String text) {
		return header(id, code, text).append("</calcresult>").toString();
	}

	private static Element child(Element e, String name) {
		NodeList nl = e.getElementsByTagName(name);
		return nl.getLength() > 0 ? (Element) nl.item(0) : null;
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A road of the network. */
	static class Road {
		int id;
		String name;
		double speed; // m/s
		double[][] coords;
		double[] along; // distance from the road's start to each vertex
		int startNode;
		int endNode;

		double length() {
			return along[along.length - 1];
		}

		/** The part of the road between two distances from its start, as WKT. */
		String wkt(double from, double to) {
			double lo = Math.min(from, to), hi = Math.max(from, to);
			List<double[]> pts = new ArrayList<double[]>();
			pts.add(pointAt(lo));
			for (int i = 0; i < coords.length; i++)
				if (along[i] > lo && along[i] < hi)
					pts.add(coords[i]);
			pts.add(pointAt(hi));
			if (from > to)
				java.util.Collections.reverse(pts);
			StringBuilder sb = new StringBuilder("LINESTRING(");
			for (int i = 0; i < pts.size(); i++)
				sb.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.2f %.2f", pts.get(i)[0], pts.get(i)[1]));
			return sb.append(')').toString();
		}

		double[] pointAt(double d) {
			for (int i = 0; i < coords.length - 1; i++) {
				if (d <= along[i + 1] || i == coords.length - 2) {
					double len = along[i + 1] - along[i];
					double t = len == 0 ? 0 : Math.max(0, Math.min(1, (d - along[i]) / len));
					return new double[] { coords[i][0] + t * (coords[i + 1][0] - coords[i][0]), coords[i][1] + t * (coords[i + 1][1] - coords[i][1]) };
				}
			}
			return coords[0];
		}
	}

	/** A point on a road. */
	static class Location {
		Road road;
		int vertex;
		double position;
		double at; // distance from the road's start
		double x, y, dist;
	}

	/** Travel along one road between two distances from its start. */
	static class Piece {
		Road road;
		double from, to;

		Piece(Road road, double from, double to) {
			this.road = road;
			this.from = from;
			this.to = to;
		}
	}

	static class Path {
		double distance, time;
		List<Piece> pieces = new ArrayList<Piece>();
	}

	static class Network {
		final List<Road> roads = new ArrayList<Road>();
		final List<double[]> nodes = new ArrayList<double[]>();
		final Map<String, Integer> nodeIndex = new HashMap<String, Integer>();
		final Map<Integer, Road> byId = new HashMap<Integer, Road>();

		Network(List<String> lines) throws Exception {
			for (String line : lines) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split(";", 4);
				Road r = new Road();
				r.id = Integer.parseInt(f[0].trim());
				r.name = f[1].trim();
				r.speed = Double.parseDouble(f[2].trim()) / 3.6;
				String wkt = f[3].trim();
				String[] pts = wkt.substring(wkt.indexOf('(') + 1, wkt.lastIndexOf(')')).split(",");
				r.coords = new double[pts.length][];
				r.along = new double[pts.length];
				for (int i = 0; i < pts.length; i++) {
					String[] xy = pts[i].trim().split("\\s+");
					r.coords[i] = new double[] { Double.parseDouble(xy[0]), Double.parseDouble(xy[1]) };
					if (i > 0)
						r.along[i] = r.along[i - 1] + Math.hypot(r.coords[i][0] - r.coords[i - 1][0], r.coords[i][1] - r.coords[i - 1][1]);
				}
				r.startNode = node(r.coords[0]);
				r.endNode = node(r.coords[pts.length - 1]);
				roads.add(r);
				byId.put(r.id, r);
			}
		}

		private int node(double[] c) {
			String key = c[0] + " " + c[1];
			Integer i = nodeIndex.get(key);
			if (i == null) {
				i = nodes.size();
				nodes.add(c);
				nodeIndex.put(key, i);
			}
			return i;
		}

		Location nearest(double x, double y) {
			Location best = null;
			for (Road r : roads) {
				for (int i = 0; i < r.coords.length - 1; i++) {
					double[] a = r.coords[i], b = r.coords[i + 1];
					double dx = b[0] - a[0], dy = b[1] - a[1];
					double len2 = dx * dx + dy * dy;
					double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len2));
					double px = a[0] + t * dx, py = a[1] + t * dy;
					double d = Math.hypot(x - px, y - py);
					if (best == null || d < best.dist) {
						best = new Location();
						best.road = r;
						best.vertex = i;
						best.position = t;
						best.at = r.along[i] + t * (r.along[i + 1] - r.along[i]);
						best.x = px;
						best.y = py;
						best.dist = d;
					}
				}
			}
			return best;
		}

		Location location(Element e) throws Exception {
			Road r = byId.get(Integer.parseInt(e.getAttribute("segment")));
			if (r == null)
				throw new Exception("Unknown segment " + e.getAttribute("segment"));
			Location l = new Location();
			l.road = r;
			l.vertex = Math.min(Integer.parseInt(e.getAttribute("vertex")), r.coords.length - 2);
			l.position = Double.parseDouble(e.getAttribute("position"));
			l.at = r.along[l.vertex] + l.position * (r.along[l.vertex + 1] - r.along[l.vertex]);
			return l;
		}

		/** The fastest times from a start location to every node (Dijkstra). */
		Search search(Location start) {
			Search s = new Search(this, start);
			PriorityQueue<double[]> queue = new PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
			s.reach(start.road.startNode, start.at / start.road.speed, start.at, null, queue);
			s.reach(start.road.endNode, (start.road.length() - start.at) / start.road.speed, start.road.length() - start.at, null, queue);
			while (!queue.isEmpty()) {
				double[] q = queue.poll();
				int node = (int) q[1];
				if (q[0] > s.time[node])
					continue;
				for (Road r : roads) {
					if (r.startNode == node)
						s.reach(r.endNode, s.time[node] + r.length() / r.speed, s.dist[node] + r.length(), r, queue);
					if (r.endNode == node)
						s.reach(r.startNode, s.time[node] + r.length() / r.speed, s.dist[node] + r.length(), r, queue);
				}
			}
			return s;
		}
	}

	/** The result of a search from one start. */
	static class Search {
		final Network net;
		final Location start;
		final double[] time, dist;
		final Road[] via;
		final int[] prev;

		Search(Network net, Location start) {
			this.net = net;
			this.start = start;
			int n = net.nodes.size();
			time = new double[n];
			dist = new double[n];
			via = new Road[n];
			prev = new int[n];
			java.util.Arrays.fill(time, Double.MAX_VALUE);
		}

		void reach(int node, double t, double d, Road road, PriorityQueue<double[]> queue) {
			if (t < time[node]) {
				time[node] = t;
				dist[node] = d;
				via[node] = road;
				prev[node] = road == null ? -1 : (road.startNode == node ? road.endNode : road.startNode);
				queue.add(new double[] { t, node });
			}
		}

		/** The fastest path to a location, or null when it can't be reached. */
		Path pathTo(Location to) {
			Road r = to.road;
			Path best = null;
			if (r == start.road) {
				best = new Path();
				best.distance = Math.abs(to.at - start.at);
				best.time = best.distance / r.speed;
				best.pieces.add(new Piece(r, start.at, to.at));
			}
			int[] ends = { r.startNode, r.endNode };
			double[] rest = { to.at, r.length() - to.at };
			for (int k = 0; k < 2; k++) {
				int node = ends[k];
				if (time[node] == Double.MAX_VALUE)
					continue;
				double t = time[node] + rest[k] / r.speed;
				if (best != null && best.time <= t)
					continue;
				best = new Path();
				best.time = t;
				best.distance = dist[node] + rest[k];
				List<Piece> back = new ArrayList<Piece>();
				back.add(new Piece(r, k == 0 ? 0 : r.length(), to.at));
				int n = node;
				while (via[n] != null) {
					Road v = via[n];
					back.add(new Piece(v, v.endNode == n ? 0 : v.length(), v.endNode == n ? v.length() : 0));
					n = prev[n];
				}
				Road s = start.road;
				back.add(new Piece(s, start.at, s.startNode == n ? 0 : s.length()));
				for (int i = back.size() - 1; i >= 0; i--)
					best.pieces.add(back.get(i));
			}
			return best;
		}
	}

	public static void main(String[] args) throws Exception {
		RouteServer s = new RouteServer(args.length > 0 ? Integer.parseInt(args[0]) : 2002);
		System.out.println("Route server on localhost:" + s.getPort());
		s.run();
	}
}
