/*
 * Lists the StreetWPVO streets of one municipality through the geo-keys facade and maps each into
 * a KMSGK output row. It extends AbstractGKfunction directly rather than FuncStreetWP, so its
 * output metadata and parse repeat that class's StreetWPVO handling. A change to one of the two
 * classes is not picked up by the other.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.StreetWPVO;

public class FuncStreetWPInMunicipality extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("municipalityCode", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		r.column("municipalityCode").set("0370");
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
		setValues_StreetWPVO(rOut, (StreetWPVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String municipalityCode = getInput(rInput, "municipalityCode");
		
		Object[] vo;

		// Only the municipality code, srs and the credentials are sent.
		vo = geoKeysFacade.getStreetWPInMunicipality(municipalityCode, srs, login, password);

		return vo;

	}

}
