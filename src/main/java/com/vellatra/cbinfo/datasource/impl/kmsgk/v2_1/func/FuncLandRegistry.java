/*
 * Fetches land registry entries for one cadastral district: getVO reads an int identifier from the
 * input row and calls getLandRegistry. parse writes each MinorLandRegistryVO into a row laid out
 * by addRowMetaData_MinorLandRegistryVO under "KMSGK".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncLandRegistry extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		// Unlike the string columns of the other functions here, this column uses type code 3 and
		// is read back with getInputInt.
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("cadastralDistrictIdentifier", 3));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		// The test value is set as an int, matching the int that getVO reads.
		r.column("cadastralDistrictIdentifier").set(240751);
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_MinorLandRegistryVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_MinorLandRegistryVO(rOut, (dk.evvania.kortforsyningen.MinorLandRegistryVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		int cadastralDistrictIdentifier = getInputInt(rInput, "cadastralDistrictIdentifier");
		Object[] vo = geoKeysFacade.getLandRegistry(cadastralDistrictIdentifier, login, password);
		return vo;
	}

}
