/*
 * Rendering parameters of a client layer: single-tile setting, scale range and format, with null
 * values left out of the JSON.
 */
package com.tormeria.spatialmap.rest.ioobjects.profile;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/*
 * The parameters of a clientlayer.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Parameters {
    public String singletile;
    public Double minscale;
    public Double maxscale;
    public String format;
}
