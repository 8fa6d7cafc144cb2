/*
 * Looks up municipalities through the geo-keys facade and maps each result into a KMSGK output
 * row. getInputRowMetadata names the two inputs, and getVO reads them back from the row by those
 * same names. getVO passes them, with srs and the credentials, to getMunicipality. parse casts
 * each returned element to MunicipalityVO before copying its fields into the output row.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.MunicipalityVO;

public class FuncMunicipality extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("partialMunicipalityName", 5));
		rm.add(new ColumnMetadata("regionCode", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		r.column("partialMunicipalityName").set("Hel*");
		r.column("regionCode").set("1084");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_MunicipalityVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		// The cast throws ClassCastException if an element of the array from getVO is not a
		// MunicipalityVO.
		setValues_MunicipalityVO(rOut, (MunicipalityVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String partialMunicipalityName = getInput(rInput, "partialMunicipalityName");
		String regionCode = getInput(rInput, "regionCode");
		Object[] vo;
		vo = geoKeysFacade.getMunicipality(partialMunicipalityName, regionCode, srs, login, password);

		return vo;

	}

}
