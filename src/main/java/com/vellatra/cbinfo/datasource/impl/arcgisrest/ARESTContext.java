/*
 * Holds the settings for ArcGIS REST reads, read once from the XML config in the constructor.
 * These are a debug flag and the layerid, where, gdbversion and outfields attributes of the
 * arcgisrest child node. The getters return these values. Debug and gdb version fall back to the
 * endpoint's values when this config leaves them unset.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

public class ARESTContext extends StandardDatasourceContext{
    private boolean debug = false;
    private String layerId = null;
    private String where = null;
    private String gdbVersion = null;
    private String outFields = null;
    
    public ARESTContext(Node xmlConfig, ARESTEndpoint endpoint) throws Exception{
        super(xmlConfig,endpoint);
        
        // A non-empty debug node value decides the flag here. A missing or empty one inherits
        // endpoint.isDebug() at construction time.
        if (XMLTools2.getNodeValue(xmlConfig,ARESTFactory.DEBUG)!=null && !XMLTools2.getNodeValue(xmlConfig,ARESTFactory.DEBUG).equals(""))
            debug = StringUtil.isTrue(XMLTools2.getNodeValue(xmlConfig,ARESTFactory.DEBUG));
        else
            debug = endpoint.isDebug();

        Node arestNode = XMLTools2.getNode(xmlConfig, ARESTFactory.ARCGISREST);
        // Without an arcgisrest node, layerId, where, gdbVersion and outFields all stay null.
        if (arestNode!=null){
            layerId = XMLTools2.getAttribute(arestNode,ARESTFactory.LAYERID);
            where = XMLTools2.getAttribute(arestNode,ARESTFactory.WHERE);
            gdbVersion = XMLTools2.getAttribute(arestNode,ARESTFactory.GDBVERSION);
            outFields = XMLTools2.getAttribute(arestNode,ARESTFactory.OUTFIELDS);
        }
    }//constructor
  
    public boolean isDebug() {
        return debug;
    }
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    public String getLayerId() {
        return layerId;
    }
    public String getGdbVersion() {
        // Resolved on each call: only null falls back to the endpoint's gdb version, while an
        // empty string set here is returned as is.
        return gdbVersion!=null?gdbVersion:((ARESTEndpoint)getEndpoint()).getGdbVersion();
    }
    public String getOutFields() {
        return outFields;
    }
    public String getWhere(){
        return where;
    }
}//class
