/*
 * Represents one theme node in the theme group tree, serialized to JSON with null fields left out.
 * Most flags are kept as strings, so unset ones simply disappear from the output.
 */
package com.tormeria.spatialmap.rest.ioobjects.profile;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Theme implements ThemeGroupChild {
    /**
     * The fixed value "Theme" lets a client tell this node from a ThemeGroup inside a mixed
     * elements list.
     */
    public String type = "Theme";
    public String name;
    public String displayname;
    public String owner;
    public String initialstate;
    public String isdynamic;
    public String haslayers;
    public String selectable;
    public String downloadable;
    public Double minscale;
    public Double maxscale;
    /**
     * As a primitive it is never null, so NON_NULL never drops it, and an unset value is written
     * as 0.
     */
    public int renderingorder;
    public String img;
    public String editdatasource;
    public String haspermission;
    public String primarydatasource;
    public String primarygeometrytype;
    public String temp;
    public String isprimarydatasourcespatial;
    public String extent;
    public List<Metadata> copyright;
    public List<ClientLayer> clientlayers; 
    public List<Layer> layers;
    public boolean instore;
    public int configurationorder;  

    public Theme() {
    }

    public Theme(String name) {
        this.name = name;
    }

}
