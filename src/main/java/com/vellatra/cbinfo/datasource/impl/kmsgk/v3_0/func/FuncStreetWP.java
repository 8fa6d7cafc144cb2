/*
 * Searches streets by partial name within a municipality through the geo-keys facade, as
 * FuncStreet does, but maps each result as a StreetWPVO into a KMSGK output row. getVO reads back
 * by name the two input columns declared here and passes them, with srs and the credentials, to
 * getStreetWP.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.StreetWPVO;

public class FuncStreetWP extends AbstractGKfunction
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
		r.column("municipalityCode").set("0370");
		r.column("partialStreetName").set("Ny*");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_StreetWPVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		// FuncStreetWPInMunicipality uses the same StreetWPVO columns and cast, so the two outputs
		// share one layout.
		setValues_StreetWPVO(rOut, (StreetWPVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String partialStreetName = getInput(rInput, "partialStreetName");
		String municipalityCode = getInput(rInput, "municipalityCode");

		Object[] vo;

		vo = geoKeysFacade.getStreetWP( partialStreetName, municipalityCode, srs, login, password );

		return vo;

	}

}
