/*
 * Holds the display settings of one client map layer. The settings are read once from an XML
 * element by the Node constructor and can be changed later through setters. The no-argument
 * constructor only seeds the format from a global parameter. The XML constructor calls it first,
 * then overwrites each field whose child element is present and leaves the rest null. Datasource
 * and endpoint texts become lists, the maxextent element is handed to Extent, and the param
 * children become a single Row keyed by their name attributes.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientLayer {
	
	private static final String RATIO = "ratio";
	private static final String TILEBUFFER = "tilebuffer";
	private static final String ENDPOINT = "endpoint";
	private static final String SINGLETILE = "singletile";
	private static final String MAXEXTENT = "maxextent";
	private static final String MINSCALE = "minscale";
	private static final String MAXSCALE = "maxscale";
	private static final String DATASOURCE = "datasource";
	private static final String FORMAT = "format";
	private static final String PARAMETERS = "parameters";
	private static final String PARAM = "param";
	private static final String NAME = "name";
	
	/**
	 * Each setting stays null when its element is missing, so callers can tell an unset value from
	 * a configured one.
	 */
	private Double maxScale = null;
	private Double minScale = null;
	private Extent maxExtent = null;
	private Boolean singleTile = null;
	private Integer buffer = null;
	private Double ratio = null;
	private String format = null;
	private Vector<String> datasourceNames = null;
	private Vector<String> endpointNames = null;
	private Row parameters = null;
	

    public ClientLayer() throws Exception {
    	
    	// The format is the only field this constructor fills. Its default comes from the global
    	// parameter store rather than from XML.
    	this.format = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.theme.clientlayer.format");
    	
    }
    
	
	public ClientLayer(Node clientLayerConfig) throws Exception {
		
		// Must run first so the global format default is in place before a format element can
		// replace it.
		this();
		
    	NodeList nl = XMLTools2.getNodeList(clientLayerConfig, DATASOURCE);
    	// With no datasource elements the list stays null rather than empty. Otherwise every
    	// matching element, repeats included, is appended in document order; endpoints below
    	// follow the same rule.
    	if (nl != null && nl.getLength() > 0) {
    		datasourceNames = new Vector<String>();
    		for (int i=0;nl != null && i<nl.getLength();i++) {
    			String s = XMLTools2.getNodeValue(nl.item(i));
    			datasourceNames.add(s);
    		}
    	}
    	
    	nl = XMLTools2.getNodeList(clientLayerConfig, ENDPOINT);
    	if (nl != null && nl.getLength() > 0) {
    		endpointNames = new Vector<String>();
    		for (int i=0;nl != null && i<nl.getLength();i++) {
    			String s = XMLTools2.getNodeValue(nl.item(i));
    			endpointNames.add(s);
    		}
    	}

    	String s = XMLTools2.getNodeValue(clientLayerConfig, MAXSCALE);
    	if (s != null) {
    		// Non-numeric text throws NumberFormatException out of the constructor, so one bad
    		// number aborts building the whole layer.
    		maxScale = Double.parseDouble(s);
    	}
    	
    	s = XMLTools2.getNodeValue(clientLayerConfig, MINSCALE);
    	if (s != null) {
    		minScale = Double.parseDouble(s);
    	}

    	nl = XMLTools2.getNodeList(clientLayerConfig, MAXEXTENT);
    	if (nl != null && nl.getLength() > 0) {
    		// Only the first maxextent element is used, and any further ones are ignored.
    		maxExtent = new Extent(nl.item(0));
    	}
    	
    	s = XMLTools2.getNodeValue(clientLayerConfig, SINGLETILE);
    	if (s != null) {
    		// Boolean(String) yields true only for text equal to "true" ignoring case, so "yes" or
    		// "1" become false instead of raising an error.
    		singleTile = new Boolean(s);
    	}

    	s = XMLTools2.getNodeValue(clientLayerConfig, TILEBUFFER);
    	if (s != null) {
    		buffer = new Integer(Integer.parseInt(s));

        }

    	s = XMLTools2.getNodeValue(clientLayerConfig, RATIO);
    	if (s != null) {
    		ratio = new Double(Double.parseDouble(s));
    	}
    	
    	s = XMLTools2.getNodeValue(clientLayerConfig, FORMAT);
    	if (s != null) {
    		// The global default from this() is replaced only when a format element exists.
    		format = (s);
    	}
    	
    	Node n = XMLTools2.getNode(clientLayerConfig, PARAMETERS);
    	if (n != null) {
    		NodeList pnl = XMLTools2.getNodeList(n, PARAM);
    		if (pnl != null) {
    			// Two passes over the same params are needed because the Row can only be created
    			// once its metadata lists every column. The first pass defines one column per name
    			// attribute and the second pass fills the values. For example, param a=x and param
    			// b=y give a Row named parameters with a=x and b=y.
    			RowMetadata rm = new RowMetadata(0);
    			for (int i=0;i<pnl.getLength();i++) {
    				String name = XMLTools2.getAttribute(pnl.item(i), NAME);
    				rm.add(new ColumnMetadata(name, 5));
    			}
    			parameters = rm.createRow("parameters");
    			for (int i=0;i<pnl.getLength();i++) {
    				String name = XMLTools2.getAttribute(pnl.item(i), NAME);
    				String value = XMLTools2.getNodeValue(pnl.item(i));
    				parameters.column(name).set(value);
    			}
    		}
    	}
	}
	
	
	public Vector<String> getDatasourceNames() {
		return datasourceNames;
	}
	
	
	public Vector<String> getEndpointNames() {
		return endpointNames;
	}
	
	
	public Double getMaxScale() {
		return maxScale;
	}
	
	
	/**
	 * Unlike the other setters this takes a primitive, so the value is autoboxed and maxScale
	 * cannot be reset to null through it.
	 */
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}
	
	
	public Double getMinScale() {
		return minScale;
	}
	
	
	public void setMinScale(Double minScale) {
		this.minScale = minScale;
	}
	
	
	public Extent getMaxExtent() {
		return maxExtent;
	}
	
	
	public void setMaxExtent(Extent extent) {
		this.maxExtent = extent;
	}
	
	
	public Boolean getSingleTile() {
		return singleTile;
	}
	
	
	public void setSingleTile(Boolean singleTile) {
		this.singleTile = singleTile;
	}
	
	
	public Integer getBuffer() {
		return buffer;
	}
	
	
	public void setBuffer(Integer buffer) {
		this.buffer = buffer;
	}
	
	
	public Double getRatio() {
		return ratio;
	}
	
	
	public void setRatio(Double ratio) {
		this.ratio = ratio;
	}
	
	
	public String getFormat() {
		return format;
	}
	
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	
	public Row getParameters() {
		return parameters;
	}
	
	
	private boolean usePatch() throws Exception {
	    
	    // True when the global cbinfo.patch value equals either of two patch names, ignoring case.
	    return GlobalRessources.getInstance().getCBInfoParam()
			.getLocalStringValue("cbinfo.patch")
				.equalsIgnoreCase("no-clientlayer-defaults")
		|| GlobalRessources.getInstance().getCBInfoParam()
		.getLocalStringValue("cbinfo.patch")
			.equalsIgnoreCase("use-clientlayer-defaults");
	
	}
}
