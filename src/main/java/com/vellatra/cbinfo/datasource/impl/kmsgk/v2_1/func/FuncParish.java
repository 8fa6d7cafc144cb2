/*
 * Searches parishes by a partial name: getVO reads the "partialParishName" string column and calls
 * getParish with it, srs and the credentials. parse writes each ParishVO into a row shaped by
 * addRowMetaData_ParishVO under "KMSGK".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncParish extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("partialParishName", 5));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		// The test name is a fragment with an asterisk on each side, passed unchanged to
		// getParish.
		r.column("partialParishName").set("*tved*");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_ParishVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		// The cast throws ClassCastException for any object that is not a ParishVO.
		setValues_ParishVO(rOut, (dk.evvania.kortforsyningen.ParishVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String partialParishName = getInput(rInput, "partialParishName");
		Object[] vo = geoKeysFacade.getParish(partialParishName, srs, login, password);
		return vo;
	}

}
