/*
 * Searches places by a partial name, a category and a flag: getVO reads two string columns and one
 * boolean column, then calls getPlace with them, srs and the credentials. parse writes each
 * PlaceVO into a row built by addRowMetaData_PlaceVO under "KMSGK".
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncPlace extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("partialPlaceName", 5));
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("placeCategory", 5));
		// SUAccepted is the only column in these functions with type code 1. The test row sets it
		// as a boolean, and getVO reads it with toBoolean.
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("SUAccepted", 1));
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("partialPlaceName").set("Kolding");
		r.column("placeCategory").set("By/Bebyggelse");
		r.column("SUAccepted").set(false);
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_PlaceVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_PlaceVO(rOut, (dk.evvania.kortforsyningen.PlaceVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		String partialPlaceName = getInput(rInput, "partialPlaceName");
		String placeCategory = getInput(rInput, "placeCategory");
		// getInput returns a String, so the flag is read with toBoolean to fit getPlace's boolean
		// parameter.
		boolean SUAccepted = rInput.column("SUAccepted").toBoolean();
		Object[] vo = geoKeysFacade.getPlace(partialPlaceName, placeCategory, SUAccepted, srs, login, password);
		return vo;
	}

}
