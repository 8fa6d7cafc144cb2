/*
 * Finds real properties by a valuation property identifier through the geo-keys facade and maps
 * each result into a KMSGK output row. It declares the same RealPropertyVO output as the lookup by
 * land registry, so both functions produce rows with one layout.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.RealPropertyVO;

public class FuncValuationProperty extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("kmsValuationPropertyIdentifier", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		// The sample identifier is stored as text, and getInput hands it to the facade as a
		// String.
		r.column("kmsValuationPropertyIdentifier").set("2170061288");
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

		String kmsValuationPropertyIdentifier = getInput(rInput, "kmsValuationPropertyIdentifier");

		Object[] vo;

		// No srs is passed for this lookup.
		vo = geoKeysFacade.getValuationProperty(kmsValuationPropertyIdentifier, login, password);

		return vo;

	}

}
