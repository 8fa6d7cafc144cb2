/*
 * Searches cadastral districts by a partial name: getVO reads one string column and calls
 * getCadastralDistrict with it and the credentials. parse writes each CadastralDistrictVO into a
 * row built by addRowMetaData_CadastralDistrictVO under "KMSGK2".
 * FuncCadastralDistrictInMunicipality extends this class and reuses its output metadata and parse,
 * so changes to them affect both.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncCadastralDistrict extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("partialCadastralDistrictName", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("partialCadastralDistrictName").set("Næstved*");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK2", 0);
		addRowMetaData_CadastralDistrictVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		// Throws ClassCastException for anything other than a CadastralDistrictVO.
		setValues_CadastralDistrictVO(rOut, (dk.evvania.kortforsyningen.CadastralDistrictVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String partialCadastralDistrictName = getInput(rInput, "partialCadastralDistrictName");
		// No srs is passed, so the srs argument is not used here.
		Object[] vo = geoKeysFacade.getCadastralDistrict(partialCadastralDistrictName, login, password);
		return vo;
	}
}
