/*
 * Describes an ArcGIS REST service by its URL and an optional default gdb version. These come from
 * a constructor argument or from the XML config. createConnection hands out ARESTConnection
 * objects bound to this endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class ARESTEndpoint extends StandardEndpointContext implements Endpoint{
    private String name = "arest";
    private  String serviceUrl = null;
    private String gdbVersion = null;
    
    /**
     * gdbVersion stays null with this constructor.
     */
    public ARESTEndpoint(String serviceUrl){
        this.serviceUrl = serviceUrl;
    }
    

    /**
     * Reads the URL from the service node's value and gdbversion from an arcgisrest child. Without
     * that child gdbVersion stays null, which ARESTContext.getGdbVersion then returns when its own
     * value is null too.
     */
    public ARESTEndpoint(Node xmlConfig) throws Exception{
        
        serviceUrl = XMLTools2.getNodeValue(xmlConfig, "service");
        
        Node arestNode = XMLTools2.getNode(xmlConfig, ARESTFactory.ARCGISREST);
        if (arestNode!=null){
            gdbVersion = XMLTools2.getAttribute(arestNode,ARESTFactory.GDBVERSION);
        }//gdbVersion
    }//constructor
    
    /**
     * Each call returns a new connection whose only state is this endpoint.
     */
    public Connection createConnection() throws Exception {
        return new ARESTConnection(this);
    }
    
    public void remove() throws Exception {
         
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getGdbVersion() {
        return gdbVersion;
    }
}//class
