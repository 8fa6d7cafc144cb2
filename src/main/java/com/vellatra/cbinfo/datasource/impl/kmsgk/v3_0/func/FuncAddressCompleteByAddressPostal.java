/*
 * Queries the geo-keys facade for complete addresses given a partial street name, building
 * identifier and post code. getVO takes those three columns from the input row and forwards them
 * with srs and the credentials. parse maps each AddressCompleteVO it receives onto the output
 * columns that getOutputRowMetadata adds for that type.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressCompleteVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncAddressCompleteByAddressPostal extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("partialStreetName", 5));
		rm.add(new ColumnMetadata("streetBuildingIdentifier", 5));
		rm.add(new ColumnMetadata("postCodeIdentifier", 5));		
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("partialStreetName").set("Vesterg*");
		r.column("streetBuildingIdentifier").set("2");
		r.column("postCodeIdentifier").set("4000");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK", 0);
		addRowMetaData_AddressCompleteVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		// The whole value goes through one setter, so the output row must carry the columns that
		// addRowMetaData_AddressCompleteVO declared; any other object type fails the cast.
		setValues_AddressCompleteVO(rOut, (AddressCompleteVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String partialStreetName = getInput(rInput, "partialStreetName");
		String streetBuildingIdentifier = getInput(rInput, "streetBuildingIdentifier");
		String postCodeIdentifier = getInput(rInput, "postCodeIdentifier");
		Object[] vo=geoKeysFacade.getAddressCompleteByAddressPostal(partialStreetName, streetBuildingIdentifier, postCodeIdentifier, srs, login, password);
		return vo;
	}
}
