/*
 * Contract for one geo-keys lookup: its input and output row layouts, the facade call that returns
 * value objects, parsing a value object into an output row, and a sample input row.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public interface IGKfunction
{

    RowMetadata getInputRowMetadata();

    RowMetadata getOutputRowMetadata();

    void parse(Object o, Row rOut);

    Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception;

    Row getTestInputRow();

}
