package com.vellatra.cbinfo.datasource.interfaces;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * Iterates a set of rows.
 *
 */
public interface RowIterator extends Iterator 
{
	/**
	 * Key for getProperty that names the geometry column; SpatialIterator.getGeoColumn offers the
	 * same as a typed method.
	 */
	public static final String GEOCOLUMN = "geocolumn";
	
	/**
	 * @return the next row
	 * @throws Exception
	 */
	public Row nextRow() throws Exception;
	
	/**
	 * @return the RowMetadata for the iterator
	 * @throws Exception
	 */
	public RowMetadata getRowMetadata() throws Exception;
	
	/**
	 * Get a property. GEOCOLUMN is one standard property.
	 * @param propName
	 * @return
	 */
	public String getProperty(String propName);
}
