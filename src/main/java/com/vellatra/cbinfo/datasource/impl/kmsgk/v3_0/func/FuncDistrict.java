/*
 * Looks up districts by partial district name through the geo-keys facade, passing srs and the
 * credentials, and writes each DistrictVO into the output row. The test name Ny* follows the same
 * trailing-asterisk form as the other partial-name inputs.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.DistrictVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncDistrict extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("partialDistrictName", 5));
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("partialDistrictName").set("Ny*");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK2", 0);
		addRowMetaData_DistrictVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		// FuncDistrictName uses the same setter and the same output columns. Both classes
		// therefore produce rows with identical columns, and only the metadata name differs:
		// KMSGK2 here, KMSGK there.
		setValues_DistrictVO(rOut, (DistrictVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String partialDistrictName = getInput(rInput, "partialDistrictName");
		Object[] vo=geoKeysFacade.getDistrict(partialDistrictName, srs, login, password);
		return vo;
	}
}
