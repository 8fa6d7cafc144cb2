/*
 * Gets the bounding box of a real property, found by land registry number and cadastral district,
 * through the geo-keys facade, and maps it into a KMSGK output row. It takes the same two inputs
 * as the real-property lookup by land registry. Its result, though, is a single BoundingBoxVO,
 * which getVO wraps in an array so parse can handle it like the list-returning functions.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.BoundingBoxVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncRealPropertyExtentByLandRegistry extends AbstractGKfunction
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
		r.column("landRegistryIdentifier").set("1a");
		r.column("cadastralDistrictIdentifier").set("81052");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_BoundingBoxVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_BoundingBoxVO(rOut, (BoundingBoxVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {

		String landRegistryIdentifier = getInput(rInput, "landRegistryIdentifier");
		String cadastralDistrictIdentifier = getInput(rInput, "cadastralDistrictIdentifier");

		Object[] vo;

		// The service returns a single bounding box; wrap it as a one-element result
		vo = new Object[1];
		// If the facade returns null, the array still has one element, and that element holds
		// null.
		vo[0] = geoKeysFacade.getRealPropertyExtentByLandRegistry(landRegistryIdentifier, cadastralDistrictIdentifier, srs, login, password);

		return vo;

	}

}
