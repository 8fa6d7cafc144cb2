/*
 * Looks up address access points for a street code and a municipality code through the GeoKeys
 * facade. getVO reads both codes from an input row shaped by getInputRowMetadata and returns the
 * facade's result array. parse then casts one result element and copies its codes and location
 * into a row that has getOutputRowMetadata's columns.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.AddressAccessVO;
import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncAddressAccess extends AbstractGKfunction implements IGKfunction
{

	public FuncAddressAccess()
	{

	}

	@Override
	public RowMetadata getInputRowMetadata()
	{
		// Input has two text columns. A missing column reaches the facade as null.
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("streetCode", 5));
		rm.add(new ColumnMetadata("municipalityCode", 5));
		return rm;
	}

	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("streetCode").set("6827");
		r.column("municipalityCode").set("0373");
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata()
	{
		// Output holds three code columns plus x1/y1/srs1 for the access location.
		RowMetadata rmd = new RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressAccessVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		// The cast throws ClassCastException if o is not an AddressAccessVO.
		AddressAccessVO vo = (AddressAccessVO) o;
		rOut.column("municipalityCode").set(vo.getMunicipalityCode());
		rOut.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
		rOut.column("streetCode").set(vo.getStreetCode());
		setValues_PointVO1(rOut, vo.getAddressAccessLocation());
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception
	{
		// srs, login and password come from the caller, and only the two codes come from the row.
		String streetCode = getInput(rInput, "streetCode");
		String municipalityCode = getInput(rInput, "municipalityCode");
		Object[] vo = geoKeysFacade.getAddressAccess(streetCode, municipalityCode, srs, login, password);
		return vo;
	}
}
