/*
 * Describes a layer datasource for JSON output: connection fields such as URL, layers, version,
 * SRS and format, plus an optional list of named extra parameters, with null fields omitted.
 */
package com.tormeria.spatialmap.rest.ioobjects.profile;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Datasource {
    public String name;
    public String type;
    public String subtype;
    public String url;
    public String layers;
    public String version;
    public String srs;
    public String format;
    public String transparent;
    public List<DatasourceParameter> parameters;
    
    /**
     * Static, so name/value parameters can be built without an enclosing Datasource instance.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class DatasourceParameter {
        
        public String name;
        public String value;
        
        public DatasourceParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
