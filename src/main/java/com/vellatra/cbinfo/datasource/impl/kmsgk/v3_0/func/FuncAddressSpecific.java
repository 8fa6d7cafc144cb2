/*
 * Fetches a specific address identified by street code, municipality code and building identifier
 * from the geo-keys facade. Each AddressSpecificVO is copied into an output row built from
 * addRowMetaData_AddressSpecificVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressSpecificVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncAddressSpecific extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("streetCode", 5));
		rm.add(new ColumnMetadata("municipalityCode", 5));
		rm.add(new ColumnMetadata("streetBuildingIdentifer", 5));
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("streetCode").set("5228");
		// The codes are held as strings, so the leading zero in values such as 0101 is kept.
		r.column("municipalityCode").set("0101");
		r.column("streetBuildingIdentifer").set("9");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressSpecificVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		setValues_AddressSpecificVO(rOut, (AddressSpecificVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String streetCode = getInput(rInput, "streetCode");
		String municipalityCode = getInput(rInput, "municipalityCode");
		String streetBuildingIdentifer = getInput(rInput, "streetBuildingIdentifer");
		// The facade gets street code, municipality code and building identifier in that order,
		// unlike FuncAddressCompleteByAddressAccess, where the building identifier comes second;
		// srs is not passed on.
		Object[] vo=geoKeysFacade.getAddressSpecific(streetCode, municipalityCode, streetBuildingIdentifer, login, password);
		return vo;
	}
}
