/*
 * Searches places by partial name and category through the geo-keys facade, with a boolean flag,
 * and maps each PlaceVO result into a KMSGK output row. getVO reads back by name the three input
 * columns declared here, and parse casts each element returned by getPlace to PlaceVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.PlaceVO;

public class FuncPlace extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("partialPlaceName", 5));
		rm.add(new ColumnMetadata("placeCategory", 5));
		rm.add(new ColumnMetadata("SUAccepted", 1));
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		r.column("partialPlaceName").set("Kolding");
		r.column("placeCategory").set("By/Bebyggelse");
		r.column("SUAccepted").set(false);
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_PlaceVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_PlaceVO(rOut, (PlaceVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String partialPlaceName = getInput(rInput, "partialPlaceName");
		String placeCategory = getInput(rInput, "placeCategory");
		// Unlike the two text inputs, this one is read straight from the column with toBoolean,
		// because getPlace takes a primitive boolean rather than a String.
		boolean SUAccepted = rInput.column("SUAccepted").toBoolean();

		Object[] vo;
		vo = geoKeysFacade.getPlace(partialPlaceName, placeCategory, SUAccepted, srs, login, password);

		return vo;

	}

}
