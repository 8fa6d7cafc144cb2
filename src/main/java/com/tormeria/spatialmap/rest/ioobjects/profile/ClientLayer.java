/*
 * Describes one client layer for JSON output, made of its datasources, its max extent and its
 * rendering parameters, with null fields left out.
 */
package com.tormeria.spatialmap.rest.ioobjects.profile;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ClientLayer {
    public List<Datasource> datasources;
    public MaxExtent maxextent;
    /**
     * Created eagerly so the constructor can fill it; it is never null right after construction.
     */
    public Parameters parameters = new Parameters();
    
    public ClientLayer(String singletile, Double minscale, Double maxscale, String format) {
        parameters.singletile = singletile;
        parameters.minscale = minscale;
        parameters.maxscale = maxscale;
        parameters.format = format;
    }
}
