/*
 * Fetches one address by street code, municipality code and building identifier through the
 * geo-keys facade. It overrides only the inputs, the test row and getVO, so getOutputRowMetadata
 * and parse come from FuncAddressAccess. The object returned by getSingleAddressAccess must
 * therefore be of the type that parse casts to.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncSingleAddressAccess extends FuncAddressAccess 
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("streetCode", 5));
		rm.add(new ColumnMetadata("municipalityCode", 5));
		rm.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		// Codes are kept as text with leading zeros, such as 0586; a numeric value would drop
		// those zeros.
		r.column("streetCode").set("0586");
		r.column("municipalityCode").set("0370");
		r.column("streetBuildingIdentifier").set("106A");
		return r;
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {
		String streetCode, municipalityCode, streetBuildingIdentifier;
		streetCode = getInput(rInput, "streetCode");
		municipalityCode = getInput(rInput, "municipalityCode");
		streetBuildingIdentifier = getInput(rInput, "streetBuildingIdentifier");
		Object[] vo;
		// The service returns a single address; wrap it as a one-element result
		vo = new Object[1];
		// A null from the facade still yields a one-element array holding null.
		vo[0] = geoKeysFacade.getSingleAddressAccess(streetCode, municipalityCode, streetBuildingIdentifier, srs, login, password);
		return vo;

	}

}
