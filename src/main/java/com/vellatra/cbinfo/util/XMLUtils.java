/*
 * Adds no members; an instantiable subclass exposing XMLTools2's static helpers.
 */
package com.vellatra.cbinfo.util;

public class XMLUtils extends XMLTools2 {

}
