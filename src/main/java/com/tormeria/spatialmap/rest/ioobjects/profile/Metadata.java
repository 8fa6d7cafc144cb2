package com.tormeria.spatialmap.rest.ioobjects.profile;

/**
 * Has no NON_NULL annotation of its own, unlike its siblings.
 */
public class Metadata {
    public String name;
    public String value;
    
    public Metadata(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
