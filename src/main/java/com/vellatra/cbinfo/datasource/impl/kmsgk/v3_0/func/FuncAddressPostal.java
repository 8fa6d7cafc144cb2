/*
 * Resolves a postal address from street name, building identifier and post code through the
 * geo-keys facade, and turns each AddressPostalVO into an output row. Each column is looked up by
 * its string name. The names in getInputRowMetadata, getTestInputRow and getVO must therefore be
 * spelled identically, including streetBuildingIdentifer.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressPostalVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncAddressPostal extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("streetName", 5));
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
		RowMetadata rmd=new RowMetadata("KMSGK2", 0);
		addRowMetaData_AddressPostalVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		setValues_AddressPostalVO(rOut, (AddressPostalVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String streetName = getInput(rInput, "streetName");
		String streetBuildingIdentifer = getInput(rInput, "streetBuildingIdentifer");
		String postCodeIdentifier = getInput(rInput, "postCodeIdentifier");
		// This facade call takes only the three values and the credentials; the srs argument is
		// read nowhere in this class.
		Object[] vo=geoKeysFacade.getAddressPostal(streetName, streetBuildingIdentifer, postCodeIdentifier, login, password);
		return vo;
	}
}
