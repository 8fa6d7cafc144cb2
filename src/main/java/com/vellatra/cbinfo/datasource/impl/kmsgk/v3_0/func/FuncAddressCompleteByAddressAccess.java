/*
 * Looks up full address records from a street code, building identifier and municipality code
 * through the geo-keys facade. getVO reads the three input columns declared by getInputRowMetadata
 * and passes them, with srs and the credentials, to the facade's
 * getAddressCompleteByAddressAccess. parse then copies one AddressCompleteVO into a row whose
 * columns getOutputRowMetadata declares.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressCompleteVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncAddressCompleteByAddressAccess extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("streetCode", 5));
		rm.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		rm.add(new ColumnMetadata("municipalityCode", 5));		
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("streetCode").set("0586");
		r.column("streetBuildingIdentifier").set("62");
		r.column("municipalityCode").set("0370");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK3", 0);
		addRowMetaData_AddressCompleteVO(rmd);
		return rmd;
	}

	/**
	 * Fills the output row from the access part and the postal part of the value with two separate
	 * setters rather than one AddressCompleteVO setter; any object that is not an
	 * AddressCompleteVO fails the cast with a ClassCastException.
	 */
	@Override
	public void parse(Object o, Row rOut)
	{
		AddressCompleteVO vo=(AddressCompleteVO)o;
		setValues_AddressAccessVO(rOut, vo.getAddressAccess());
		setValues_AddressPostalVO(rOut, vo.getAddressPostal());
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String streetCode = getInput(rInput, "streetCode");
		String streetBuildingIdentifier = getInput(rInput, "streetBuildingIdentifier");
		String municipalityCode = getInput(rInput, "municipalityCode");
		Object[] vo=geoKeysFacade.getAddressCompleteByAddressAccess(streetCode, streetBuildingIdentifier, municipalityCode, srs, login, password);
		return vo;
	}
}
