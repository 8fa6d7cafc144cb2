/*
 * Maps a postal-address lookup onto the row framework: four string inputs go through getVO to the
 * geo-keys facade's getAddressPostalExtended, and parse writes each returned object into an output
 * row. getInputRowMetadata and getTestInputRow declare and fill the same four column names, and
 * getVO reads them back by name, so a rename must be made in all three places. The output layout
 * comes from addRowMetaData_AddressPostalExtendedVO under the name "KMSGK2".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncAddressPostalExtended extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("streetName", 5));
		// The column name is spelled "Identifer", and getTestInputRow and getVO use the same
		// spelling. Lookups by name depend on that match.
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("streetBuildingIdentifer", 5));
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("postCodeIdentifier", 5));
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("districtName", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("streetName").set("Odensegade");
		r.column("streetBuildingIdentifer").set("9");
		r.column("postCodeIdentifier").set("2100");
		r.column("districtName").set("København Ø");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressPostalExtendedVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		// The cast throws ClassCastException if the object is not an AddressPostalExtendedVO.
		setValues_AddressPostalExtendedVO(rOut, (dk.evvania.kortforsyningen.AddressPostalExtendedVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String streetName = getInput(rInput, "streetName");
		String streetBuildingIdentifer = getInput(rInput, "streetBuildingIdentifer");
		String postCodeIdentifier = getInput(rInput, "postCodeIdentifier");
		String districtName = getInput(rInput, "districtName");
		// Passes srs as well as the credentials, and returns the facade's result array unchanged.
		Object[] vo = geoKeysFacade.getAddressPostalExtended(streetName, streetBuildingIdentifer, postCodeIdentifier,
				districtName, srs, login, password);
		return vo;
	}
}
