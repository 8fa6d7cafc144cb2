/*
 * Names a layer, the datasource it draws from and its type, for JSON output with null fields
 * omitted.
 */
package com.tormeria.spatialmap.rest.ioobjects.profile;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Layer {
    
    public String name;
    public String datasource;
    public String type;
    
    public Layer(String name, String datasource, String type) {
        this.name = name;
        this.datasource = datasource;
        this.type = type;
    }

}
