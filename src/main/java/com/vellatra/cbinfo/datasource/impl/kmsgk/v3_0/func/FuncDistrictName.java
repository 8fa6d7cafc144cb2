/*
 * Resolves district data from a post code by calling the facade's getDistrictName with the code,
 * srs and the credentials. Each DistrictVO is then mapped onto the output columns added by
 * addRowMetaData_DistrictVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.DistrictVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncDistrictName extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("postCodeIdentifier", 5));
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		// Post code 4000 matches the one in FuncAddressCompleteByAddressPostal's test row.
		r.column("postCodeIdentifier").set("4000");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK", 0);
		addRowMetaData_DistrictVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		// Shares its setter and columns with FuncDistrict, so a change to setValues_DistrictVO
		// alters the rows of both lookups.
		setValues_DistrictVO(rOut, (DistrictVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String postCodeIdentifier = getInput(rInput, "postCodeIdentifier");
		Object[] vo=geoKeysFacade.getDistrictName(postCodeIdentifier, srs, login, password);
		return vo;
	}
}
