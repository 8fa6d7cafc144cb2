package com.tormeria.spatialmap.rest.ioobjects.profile;

/*
 * The maximum extent of a clientlayer.
 */
public class MaxExtent {
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public MaxExtent(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }
}
