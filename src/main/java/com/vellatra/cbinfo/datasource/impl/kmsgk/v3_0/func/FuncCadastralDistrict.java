/*
 * Searches cadastral districts by partial name through the geo-keys facade and maps each
 * CadastralDistrictVO onto the output row. FuncCadastralDistrictInMunicipality subclasses this
 * class and reuses its getOutputRowMetadata and parse, so changes to those two methods affect both
 * lookups.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.CadastralDistrictVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncCadastralDistrict extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("partialCadastralDistrictName", 5));		
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		// The test name ends in *, as the partial-name tests in FuncDistrict and
		// FuncAddressCompleteByAddressPostal do.
		r.column("partialCadastralDistrictName").set("Næstved*");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK2", 0);
		addRowMetaData_CadastralDistrictVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		setValues_CadastralDistrictVO(rOut, (CadastralDistrictVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String partialCadastralDistrictName = getInput(rInput, "partialCadastralDistrictName");
		// Only the partial name and the credentials reach the facade; the srs argument is ignored.
		Object[] vo=geoKeysFacade.getCadastralDistrict(partialCadastralDistrictName, login, password);
		return vo;
	}
}
