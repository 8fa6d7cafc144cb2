/*
 * Searches districts by a partial name: getVO reads the single "partialDistrictName" string column
 * and passes it, with srs and the credentials, to getDistrict, then returns that result array as
 * is. parse copies each DistrictVO into a row shaped by addRowMetaData_DistrictVO under "KMSGK2".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncDistrict extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("partialDistrictName", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		// The column name here must match the one declared in getInputRowMetadata, because column
		// lookups go by name.
		r.column("partialDistrictName").set("Ny*");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK2", 0);
		addRowMetaData_DistrictVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_DistrictVO(rOut, (dk.evvania.kortforsyningen.DistrictVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String partialDistrictName = getInput(rInput, "partialDistrictName");
		Object[] vo = geoKeysFacade.getDistrict(partialDistrictName, srs, login, password);
		return vo;
	}

}
