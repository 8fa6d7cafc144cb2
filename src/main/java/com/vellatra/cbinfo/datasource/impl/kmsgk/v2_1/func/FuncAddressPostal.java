/*
 * Looks up a postal address from street name, building number and post code through the GeoKeys
 * facade. getVO reads the three values from an input row shaped by getInputRowMetadata and returns
 * the facade's results. parse casts one result to AddressPostalVO and fills the seven postal
 * columns of getOutputRowMetadata.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.AddressPostalVO;
import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncAddressPostal extends AbstractGKfunction implements IGKfunction
{

	public FuncAddressPostal()
	{
	}

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("streetName", 5));
		// The input column is spelled "streetBuildingIdentifer", unlike the output column.
		// getTestInputRow and getVO use the same spelling, so all three must change together.
		rm.add(new ColumnMetadata("streetBuildingIdentifer", 5));
		rm.add(new ColumnMetadata("postCodeIdentifier", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("streetName").set("Odensegade");
		r.column("streetBuildingIdentifer").set("9");
		r.column("postCodeIdentifier").set("2100");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd = new RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressPostalVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		// The cast throws ClassCastException if o is not an AddressPostalVO.
		setValues_AddressPostalVO(rOut, (AddressPostalVO) o);

	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception
	{
		String streetName = getInput(rInput, "streetName");
		String streetBuildingIdentifer = getInput(rInput, "streetBuildingIdentifer");
		String postCodeIdentifier = getInput(rInput, "postCodeIdentifier");

		// The srs argument is not passed on here, so only login and password accompany the three
		// address values.
		Object[] vo = geoKeysFacade.getAddressPostal(streetName, streetBuildingIdentifer, postCodeIdentifier, login,
				password);

		return vo;
	}
}
