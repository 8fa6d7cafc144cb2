/*
 * Searches municipalities by a partial name and a county code: getVO reads both as strings and
 * passes them, with srs and the credentials, to getMunicipality. parse writes each MunicipalityVO
 * into a row laid out by addRowMetaData_MunicipalityVO under "KMSGK".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncMunicipality extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("partialMunicipalityName", 5));
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("countyCode", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("partialMunicipalityName").set("He*");
		// The test row fills countyCode with an empty string rather than leaving it null, and
		// getVO forwards whatever getInput returns for it.
		r.column("countyCode").set("");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_MunicipalityVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_MunicipalityVO(rOut, (dk.evvania.kortforsyningen.MunicipalityVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String partialMunicipalityName = getInput(rInput, "partialMunicipalityName");
		String countyCode = getInput(rInput, "countyCode");
		// The arguments go in the order name, county code, srs, login, password. Since both inputs
		// are strings, swapping them would still compile.
		Object[] vo = geoKeysFacade.getMunicipality(partialMunicipalityName, countyCode, srs, login, password);
		return vo;
	}

}
