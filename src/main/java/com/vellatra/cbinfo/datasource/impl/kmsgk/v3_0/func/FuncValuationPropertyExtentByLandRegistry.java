/*
 * Extent lookup keyed by land registry identifier and cadastral district instead of a property
 * identifier. It reuses the parent's bounding-box output columns and parse.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncValuationPropertyExtentByLandRegistry extends FuncValuationPropertyExtent implements IGKfunction {

    @Override
    public RowMetadata getInputRowMetadata()
    {
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata("landRegistryIdentifier", 5));
        rm.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
        return rm;
    }

    @Override
    public Row getTestInputRow()
    {
        Row r = getInputRowMetadata().createRow();
        r.column("landRegistryIdentifier").set("1a");
        r.column("cadastralDistrictIdentifier").set("81052");
	      return r;
    }

    @Override
    public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
    {
         // Both keys are read by column name, so they must match the columns declared in
         // getInputRowMetadata.
         String landRegistryIdentifier = getInput(rInput, "landRegistryIdentifier");
        String cadastralDistrictIdentifier = getInput(rInput, "cadastralDistrictIdentifier");

        // The facade returns a single object here, so it is wrapped in a one-element array to keep
        // the Object[] shape of getVO. The inherited parse casts its argument to BoundingBoxVO.
        Object[] vo = new Object[1];
        vo[0] = geoKeysFacade.getValuationPropertyExtentByLandRegistry( landRegistryIdentifier, cadastralDistrictIdentifier, srs, login, password);
        return vo;
    }

}
