/*
 * Lists the streets of one municipality through the geo-keys facade. It inherits
 * getOutputRowMetadata and parse from FuncStreet, so every element getStreetInMunicipality returns
 * is cast to StreetVO and written with the StreetVO columns. The input metadata is narrowed to the
 * municipality code alone.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncStreetInMunicipality extends FuncStreet 
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("municipalityCode", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		r.column("municipalityCode").set("0370");
		return r;
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String municipalityCode = getInput(rInput, "municipalityCode");
		
		Object[] vo;

		vo = geoKeysFacade.getStreetInMunicipality(municipalityCode, srs, login, password);

		return vo;

	}

}
