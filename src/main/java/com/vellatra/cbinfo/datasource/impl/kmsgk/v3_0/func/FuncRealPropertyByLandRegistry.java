/*
 * Finds real properties by land registry number and cadastral district through the geo-keys facade
 * and maps each RealPropertyVO into a KMSGK output row. getVO reads the two identifiers declared
 * in getInputRowMetadata and returns the facade's array unchanged, for parse to convert element by
 * element.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.RealPropertyVO;

public class FuncRealPropertyByLandRegistry extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("landRegistryIdentifier", 5));
		rm.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		// Both identifiers are set as text, including the all-digit district value, to match the
		// String values getVO passes on.
		r.column("landRegistryIdentifier").set("1a");
		r.column("cadastralDistrictIdentifier").set("81052");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_RealPropertyVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_RealPropertyVO(rOut, (RealPropertyVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String landRegistryIdentifier = getInput(rInput, "landRegistryIdentifier");
		String cadastralDistrictIdentifier = getInput(rInput, "cadastralDistrictIdentifier");

		Object[] vo;

		// Only the two identifiers and the credentials are passed; no srs goes to this call.
		vo = geoKeysFacade.getRealPropertyByLandRegistry(landRegistryIdentifier, cadastralDistrictIdentifier, login, password);

		return vo;

	}

}
