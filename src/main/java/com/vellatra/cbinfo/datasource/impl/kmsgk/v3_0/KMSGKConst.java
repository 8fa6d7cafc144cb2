/*
 * Holds the datasource version string as one public constant.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

public class KMSGKConst {
    public static final String version = "3.0 b001";
}
