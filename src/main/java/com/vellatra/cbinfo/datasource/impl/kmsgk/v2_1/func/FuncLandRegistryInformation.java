/*
 * Fetches the details of one land registry entry from its identifier and its cadastral district.
 * getVO reads two string columns and calls getLandRegistryInformation, and parse copies the
 * LandRegistryVO into a row built by addRowMetaData_LandRegistryVO under "KMSGK".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncLandRegistryInformation extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("landRegistryIdentifier", 5));
		// Spelled "Identifer", the same in the test row and in getVO.
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("cadastralDistrictIdentifer", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		// Identifiers are strings here, so values containing letters, such as "1b", fit.
		r.column("landRegistryIdentifier").set("1b");
		r.column("cadastralDistrictIdentifer").set("81052");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_LandRegistryVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_LandRegistryVO(rOut, (dk.evvania.kortforsyningen.LandRegistryVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String landRegistryIdentifier = getInput(rInput, "landRegistryIdentifier");
		String cadastralDistrictIdentifer = getInput(rInput, "cadastralDistrictIdentifer");
		// The facade result is placed as the single element of a new array, so getVO still returns
		// Object[]. parse casts such an element to LandRegistryVO.
		Object[] vo = new Object[1];
		vo[0] = geoKeysFacade.getLandRegistryInformation(landRegistryIdentifier, cadastralDistrictIdentifer, srs, login,
				password);
		return vo;
	}
}
