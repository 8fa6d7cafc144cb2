/*
 * Collects shared string keys for datasource configuration. They cover the command names (read,
 * write, update, create, persist, drop, delete, extract and others), two spellings of the common
 * interior point method, min and max x and y keys in _wc and _dc forms, and the srs key.
 */
package com.vellatra.cbinfo.datasource.configuration;

public class DatasourceConst
{
	/**
	 * Both spellings are kept as separate constants, one with underscores and one with hyphens, so
	 * a caller that accepts either must check both.
	 */
	public static final String COMMON_INTERIOR_METHOD_1 = "common_interior_point";
	public static final String COMMON_INTERIOR_METHOD_2 = "common-interior-point";
	public static final String COMMAND_READ = "read";
	public static final String COMMAND_READ_PK = "read-pk";
	public static final String COMMAND_READ_SPATIAL = "read-spatial";
	public static final String COMMAND_WRITE = "write";
	public static final String COMMAND_UPDATE = "update";
	public static final String COMMAND_CREATE = "create";
	public static final String COMMAND_PERSIST = "persist";
	public static final String COMMAND_DROP = "drop";
	public static final String COMMAND_DELETE = "delete";
	public static final String COMMAND_EXTRACT = "extract";
	public static final String COMMAND_CLOSE = "close";
	public static final String COMMAND_RESET = "reset";
	public static final String COMMAND_MAPFILE_DATASOURCE = "mapfile-datasource";
	public static final String COMMAND_EXTRACT_GPX = "extract-gpx";
	/**
	 * Each suffix group gives four keys, minimum and maximum for x and y, so the two groups
	 * describe two separate sets of bounds.
	 */
	public static final String MIN_X_WC = "min_x_wc";
	public static final String MIN_Y_WC = "min_y_wc";
	public static final String MAX_X_WC = "max_x_wc";
	public static final String MAX_Y_WC = "max_y_wc";
	public static final String MIN_X_DC = "min_x_dc";
	public static final String MIN_Y_DC = "min_y_dc";
	public static final String MAX_X_DC = "max_x_dc";
	public static final String MAX_Y_DC = "max_y_dc";
	public static final String SRS = "srs";
	
}
