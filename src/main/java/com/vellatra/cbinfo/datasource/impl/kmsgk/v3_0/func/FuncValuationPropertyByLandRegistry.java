/*
 * Valuation-property lookup keyed by land registry identifier and cadastral district. It redefines
 * the input columns and sample row and fetches the value objects from the facade with these two
 * keys. Everything else comes from the parent.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncValuationPropertyByLandRegistry extends FuncValuationProperty implements IGKfunction  {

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
        // The sample row fills both input columns with example values.
        Row r = getInputRowMetadata().createRow();
        r.column("landRegistryIdentifier").set("1a");
        r.column("cadastralDistrictIdentifier").set("81052");
	      return r;
    }

    @Override
    public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
    {
         String landRegistryIdentifier = getInput(rInput, "landRegistryIdentifier");
        String cadastralDistrictIdentifier = getInput(rInput, "cadastralDistrictIdentifier");

        // The srs argument is not passed on here; the facade's array is returned as is.
        Object[] vo = geoKeysFacade.getValuationPropertyByLandRegistry( landRegistryIdentifier, cadastralDistrictIdentifier, login, password);
        return vo;
    }


}
