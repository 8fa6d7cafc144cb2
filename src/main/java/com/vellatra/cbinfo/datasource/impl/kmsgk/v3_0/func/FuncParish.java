/*
 * Searches parishes by a partial name through the geo-keys facade and maps each result into a
 * KMSGK output row. The single input column named here is the one getVO reads, so renaming it
 * means changing both places. parse expects every element that getVO returns to be a ParishVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.ParishVO;

public class FuncParish extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("partialParishName", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		// A partial name with asterisks on both sides, used only as the sample input.
		r.column("partialParishName").set("*tved*");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_ParishVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_ParishVO(rOut, (ParishVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String partialParishName = getInput(rInput, "partialParishName");
		Object[] vo;
		vo = geoKeysFacade.getParish(partialParishName, srs, login, password);

		return vo;

	}

}
