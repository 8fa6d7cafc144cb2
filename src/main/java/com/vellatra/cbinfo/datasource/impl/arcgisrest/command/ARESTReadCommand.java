/*
 * Builds an ArcGIS REST layer query URL, fetches the JSON response over HTTP, parses it into a
 * RowList and returns it wrapped in an in-memory spatial iterator. The where clause, gdbVersion
 * and outFields are each resolved in the same order: first the input row column, then this
 * command's configured attribute, then the context value, and for where and outFields a fixed
 * default. When the bounding-box variant is used, the query also carries an envelope built from
 * four coordinate columns of the input row. Request time is recorded in a statistic even if the
 * request fails.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest.command;

import com.vellatra.cbinfo.datasource.impl.arcgisrest.ARESTContext;
import com.vellatra.cbinfo.datasource.impl.arcgisrest.ARESTEndpoint;
import com.vellatra.cbinfo.datasource.impl.arcgisrest.ArcGISJSONParser;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.xml.DocumentCache;

import org.w3c.dom.Node;

public class ARESTReadCommand implements Command {

    /**
     * Name of the geometry column that the in-memory iterator uses for the parsed rows.
     */
    private static final String SHAPE_WKT = "shape_wkt";
    private static final JdafLogger logger = new JdafLogger(
	    DocumentCache.class);
    protected String name = null;
    private boolean debug = false;

    /**
     * Per-command defaults from the arcgisrest child element; null means the context value or the
     * built-in default is used instead.
     */
    private String where = null;
    private String gdbVersion = null;
    private String outFields = null;

    public ARESTReadCommand(String name) {
	this.name = name;
    }

    /**
     * If there is no arcgisrest child node, only the name is read and all three query defaults
     * stay null.
     */
    public ARESTReadCommand(Node xmlConfig) throws Exception {
	name = XMLTools2.getAttribute(xmlConfig, "name");
	Node arestNode = XMLTools2.getNode(xmlConfig, "arcgisrest");
	if (arestNode != null) {
	    where = XMLTools2.getAttribute(arestNode, "where");
	    gdbVersion = XMLTools2.getAttribute(arestNode, "gdbversion");
	    outFields = XMLTools2.getAttribute(arestNode, "outfields");
	}
    }

    public String getName() {
	return name;
    }

    public String getDescription() {
	return null;
    }

    /**
     * Only clears the name, so getName returns null afterwards; the query defaults are kept.
     */
    public void remove() throws Exception {
	this.name = null;
    }

    public Iterator createIterator(ARESTContext context, Row input)
	    throws Exception {
	return createIterator(context, input, false);
    }

    /**
     * With bboxQuery true, the input row must hold min_x_wc, min_y_wc, max_x_wc and max_y_wc to
     * build the envelope.
     */
    protected Iterator createIterator(ARESTContext context, Row input,
	    boolean bboxQuery) throws Exception {
	ARESTEndpoint ep = (ARESTEndpoint) context.getEndpoint();
	String serviceUrl = ep.getServiceUrl();
	// For example, a service URL ending in /svc and layer id 3 give .../svc/3/query?
	String url = serviceUrl + "/" + context.getLayerId() + "/query?";
	// where
	String w = input.columnExists("where") ? input.column("where")
		.toString() : where;
	if (w == null) {
	    w = context.getWhere();
	}
	// "1=1" is a clause that holds for every feature, so a command with no filter returns the
	// whole layer.
	if (w == null) {
	    w = "1=1";
	}
	// Bracketed parameters are filled from the input row before URL-encoding, so the substituted
	// values are encoded too.
	w = StringUtil.replaceParameters(w, input, "[", "]");
	url += "where=" + HttpUtil.UrlEncode(w, "UTF-8");

	// These two parameters are sent on every request, including requests that have no geometry.
	url += "&geometryType=esriGeometryEnvelope";
	url += "&spatialRel=esriSpatialRelIntersects";
	if (bboxQuery) {
	    // The envelope is sent as minx,miny,maxx,maxy, for example 10.0,20.0,30.0,40.0.
	    url += "&geometry=" + input.column("min_x_wc").toDouble() + ","
		    + input.column("min_y_wc").toDouble() + ","
		    + input.column("max_x_wc").toDouble() + ","
		    + input.column("max_y_wc").toDouble();
	}
	String gv = input.columnExists("gdbversion") ? input
		.column("gdbversion").toString() : gdbVersion;
	if (gv == null) {
	    gv = context.getGdbVersion();
	}
	// There is no default, so the gdbVersion parameter is left out entirely when none of the three
	// sources gives a value.
	if (gv != null) {
	    url += "&gdbVersion=" + HttpUtil.UrlEncode(gv, "UTF-8");
	}
	// outFields

	String of = input.columnExists("outfields") ? input.column("outfields")
		.toString() : this.outFields;

	if (of == null) {
	    of = context.getOutFields();
	}
	if (of == null) {
	    // "*" requests all fields.
	    of = "*";
	}
	url += "&outFields=" + HttpUtil.UrlEncode(of, "UTF-8");

	url += "&returnGeometry=true";
	url += "&returnIdsOnly=false";
	url += "&returnCountOnly=false";
	url += "&returnZ=false";
	url += "&returnM=false";
	url += "&returnDistinctValues=false";

	url += "&f=json";
	// inSR and outSR use the same configured SRS, so the envelope and the returned geometries
	// share one coordinate system; this value is appended without URL-encoding.
	url += "&inSR="
		+ GlobalRessources.getInstance().getCBInfoParam()
			.getLocalStringValue("cbinfo.data.srs");
	url += "&outSR="
		+ GlobalRessources.getInstance().getCBInfoParam()
			.getLocalStringValue("cbinfo.data.srs");
	long start = System.currentTimeMillis();
	String response = null;
	// The finally block records the elapsed seconds even when the HTTP call throws, so failed
	// requests are counted as well.
	try {
	    response = HttpUtil.getXml(url, null, null, "utf-8", isDebug());
	} finally {
	    double elapsed = (System.currentTimeMillis() - start) / 1000.0;
	    GlobalRessources.getInstance().updateStat(
		    "stat.arcgistest.execute", elapsed);
	}
	ArcGISJSONParser parser = new ArcGISJSONParser();
	RowList rl = parser.parseJson2RowList(response);
	return new MEMSpatialIterator(rl, SHAPE_WKT, true);

    }

    protected void println(String s) {
	logger.info("[ARESTCommand]: " + s);

    }

    /**
     * @return the debug
     */
    public boolean isDebug() {
	return debug;
    }

    /**
     * @param debug
     *            the debug to set
     */
    public void setDebug(boolean debug) {
	this.debug = debug;
    }

}
