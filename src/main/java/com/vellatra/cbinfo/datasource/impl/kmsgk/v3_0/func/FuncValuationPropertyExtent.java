/*
 * Fetches the extent of a valuation property from its identifier. The input row holds one
 * identifier column, and the output row gets the bounding-box columns. parse copies a
 * BoundingBoxVO's values into the output row.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.BoundingBoxVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncValuationPropertyExtent extends AbstractGKfunction implements IGKfunction {

    @Override
    public RowMetadata getInputRowMetadata()
    {
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata("kmsValuationPropertyIdentifier", 5));
        return rm;
    }

    @Override
    public Row getTestInputRow()
    {
        Row r = getInputRowMetadata().createRow();
        r.column("kmsValuationPropertyIdentifier").set("1900000299");
	      return r;
    }

    @Override
    public RowMetadata getOutputRowMetadata()
    {
        RowMetadata rmd = new RowMetadata("KMSGK", 0);
        addRowMetaData_BoundingBoxVO( rmd);

	      return rmd;
    }

    @Override    
    public void parse(Object o, Row rOut)
    {
        // o must be a BoundingBoxVO; any other type fails the cast with a ClassCastException.
        setValues_BoundingBoxVO( rOut, (BoundingBoxVO)o);
    }

    @Override
    public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
    {
         String kmsValuationPropertyIdentifier = getInput(rInput, "kmsValuationPropertyIdentifier");

        // srs is passed through, so the facade decides the reference system of the returned
        // extent.
        Object[] vo = geoKeysFacade.getValuationPropertyExtent( kmsValuationPropertyIdentifier, srs, login, password);
        return vo;
    }
 
}
