/*
 * A MEMIterator that also reports the geometry column name given at construction; iteration, reset
 * and list ownership behave as in MEMIterator.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMSpatialIterator extends MEMIterator implements SpatialIterator
{

    private String geoColumn = null;

    public MEMSpatialIterator(RowList rowList, String geoColumn, boolean isRowListOwner) throws Exception
    {
        super(rowList, isRowListOwner);
        this.geoColumn = geoColumn;
    }

    @Override
    public String getGeoColumn()
    {
        return geoColumn;
    }

}
