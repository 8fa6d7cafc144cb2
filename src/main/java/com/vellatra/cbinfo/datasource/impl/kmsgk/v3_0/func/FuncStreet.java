/*
 * Searches streets by partial name within a municipality through the geo-keys facade and maps each
 * StreetVO into a KMSGK output row. FuncStreetInMunicipality extends this class and reuses its
 * output metadata and parse, so changing either one here also changes that function's output.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.StreetVO;

public class FuncStreet extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("partialStreetName", 5));
		rm.add(new ColumnMetadata("municipalityCode", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		// Columns are set by name, so setting them in a different order from the metadata is
		// harmless.
		r.column("municipalityCode").set("0370");
		r.column("partialStreetName").set("Aho*");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_StreetVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_StreetVO(rOut, (StreetVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String partialStreetName = getInput(rInput, "partialStreetName");
		String municipalityCode = getInput(rInput, "municipalityCode");

		Object[] vo;

		// The name pattern and municipality code go to the facade unchanged, together with the srs
		// argument.
		vo = geoKeysFacade.getStreet( partialStreetName, municipalityCode, srs, login, password );

		return vo;

	}

}
