/*
 * Fetches the list of place categories from the geo-keys facade and maps each PlaceCategoryVO into
 * a KMSGK output row. It declares no input columns, so both the input metadata and the test row
 * are empty.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.PlaceCategoryVO;

public class FuncPlaceCategories extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_PlaceCategoryVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_PlaceCategoryVO(rOut, (PlaceCategoryVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		Object[] vo;

		// The lookup depends only on login and password; nothing from the input row is sent.
		vo = geoKeysFacade.getPlaceCategories(login, password);

		return vo;

	}

}
