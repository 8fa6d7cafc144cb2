/*
 * Holds string constants for datasource configuration: command names, two spellings of the common
 * interior point method, and coordinate keys.
 */
package com.vellatra.cbinfo.datasource.configuration;

public class DatasourceConst {

	public static final String COMMON_INTERIOR_METHOD_1 = "common_interior_point";
	public static final String COMMON_INTERIOR_METHOD_2 = "common-interior-point";
	
	/**
	 * Command names are lowercase strings, some hyphenated, such as read-pk and
	 * mapfile-datasource.
	 */
	public final static String COMMAND_READ = "read", COMMAND_READ_PK = "read-pk", COMMAND_READ_SPATIAL = "read-spatial",	COMMAND_WRITE = "write",	COMMAND_UPDATE = "update", COMMAND_CREATE = "create", COMMAND_PERSIST = "persist",	COMMAND_DROP = "drop", COMMAND_DELETE = "delete", COMMAND_EXTRACT = "extract", COMMAND_CLOSE = "close", COMMAND_RESET = "reset", COMMAND_MAPFILE_DATASOURCE = "mapfile-datasource", COMMAND_EXTRACT_GPX = "extract-gpx";
 
	/**
	 * Two parallel sets of min and max x and y keys, one ending in _wc and one in _dc.
	 */
	public final static String MIN_X_WC = "min_x_wc", MIN_Y_WC = "min_y_wc", MAX_X_WC = "max_x_wc", MAX_Y_WC = "max_y_wc"; 
	public final static String MIN_X_DC = "min_x_dc", MIN_Y_DC = "min_y_dc", MAX_X_DC = "max_x_dc", MAX_Y_DC = "max_y_dc";
	
}
