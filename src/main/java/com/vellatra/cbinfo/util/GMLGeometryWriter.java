/*
 * Declares a class with no fields or methods.
 */
package com.vellatra.cbinfo.util;

public class GMLGeometryWriter
{
}
