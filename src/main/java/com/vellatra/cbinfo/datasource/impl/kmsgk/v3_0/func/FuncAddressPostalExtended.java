/*
 * Extends the postal address lookup with a district name as a fourth input. getVO sends street
 * name, building identifier, post code, district name, srs and the credentials to the facade's
 * getAddressPostalExtended. parse writes each AddressPostalExtendedVO into the columns declared by
 * addRowMetaData_AddressPostalExtendedVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressPostalExtendedVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncAddressPostalExtended extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("streetName", 5));
		rm.add(new ColumnMetadata("streetBuildingIdentifer", 5));
		rm.add(new ColumnMetadata("postCodeIdentifier", 5));		
		rm.add(new ColumnMetadata("districtName", 5));		
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("streetName").set("Odensegade");
		r.column("streetBuildingIdentifer").set("9");
		r.column("postCodeIdentifier").set("2100");
		r.column("districtName").set("K\u00f8benhavn \u00d8");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressPostalExtendedVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		setValues_AddressPostalExtendedVO(rOut, (AddressPostalExtendedVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String streetName = getInput(rInput, "streetName");
		String streetBuildingIdentifer = getInput(rInput, "streetBuildingIdentifer");
		String postCodeIdentifier = getInput(rInput, "postCodeIdentifier");
		// Values are fetched by column name, so the order of columns in getInputRowMetadata does
		// not set the order of arguments passed to the facade.
		String districtName = getInput(rInput, "districtName");
		Object[] vo=geoKeysFacade.getAddressPostalExtended(streetName, streetBuildingIdentifer, postCodeIdentifier, districtName, srs, login, password);
		return vo;
	}
}
