/*
 * Lists the cadastral districts of one municipality. It inherits getOutputRowMetadata and parse
 * from FuncCadastralDistrict, so results are written as CadastralDistrictVO rows, and it replaces
 * only the input column and the facade call.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncCadastralDistrictInMunicipality extends FuncCadastralDistrict implements IGKfunction {

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("municipalityCode", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("municipalityCode").set("0373");
		return r;
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String municipalityCode = getInput(rInput, "municipalityCode");
		// Only the municipality code and the credentials reach the facade; srs is not used.
		Object[] vo = geoKeysFacade.getCadastralDistrictInMunicipality(municipalityCode, login, password);
		return vo;
	}
}
