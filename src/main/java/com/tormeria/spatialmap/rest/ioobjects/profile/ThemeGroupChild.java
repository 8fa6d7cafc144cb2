package com.tormeria.spatialmap.rest.ioobjects.profile;

/**
 * The interface for theme group children that
 * can be both themes as well as theme groups.
 */
public interface ThemeGroupChild {

}
