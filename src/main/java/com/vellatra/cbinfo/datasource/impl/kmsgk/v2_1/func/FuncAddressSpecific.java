/*
 * Looks up a specific address from a street code, a municipality code and a building identifier.
 * getVO reads these three string columns from the input row and hands them to getAddressSpecific,
 * and parse copies each resulting AddressSpecificVO into a row laid out by
 * addRowMetaData_AddressSpecificVO under "KMSGK2". The three column names must match across the
 * input metadata, the test row and getVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncAddressSpecific extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("streetCode", 5));
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("municipalityCode", 5));
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("streetBuildingIdentifer", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("streetCode").set("5228");
		// Codes are set as strings, so a leading zero as in "0101" is kept.
		r.column("municipalityCode").set("0101");
		r.column("streetBuildingIdentifer").set("9");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressSpecificVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_AddressSpecificVO(rOut, (dk.evvania.kortforsyningen.AddressSpecificVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String streetCode = getInput(rInput, "streetCode");
		String municipalityCode = getInput(rInput, "municipalityCode");
		String streetBuildingIdentifer = getInput(rInput, "streetBuildingIdentifer");
		// getAddressSpecific takes no srs, so the srs argument of getVO is not used here.
		Object[] vo = geoKeysFacade.getAddressSpecific(streetCode, municipalityCode, streetBuildingIdentifer, login,
				password);
		return vo;
	}

}
