package com.vellatra.cbinfo.datasource.interfaces;

/**
 * Used to flag an iterator as a spatial iterator.
 * The getGeoColum can be use to identify the column holding the geometry.
 *
 */
public interface SpatialIterator extends Iterator 
{
	/**
	 * @return the name of the geometry column in the cursor
	 */
	public String getGeoColumn();
}
