/*
 * Lists cadastral districts within one municipality. It swaps the inherited partial-name input for
 * a municipality code and keeps FuncCadastralDistrict's output columns and its CadastralDistrictVO
 * parsing. getVO sends the code and the credentials to the facade and leaves srs unused.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncCadastralDistrictInMunicipality extends FuncCadastralDistrict implements IGKfunction
{
	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("municipalityCode", 5));		
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		// The code is a four-character string, 0370 here, so its leading zero is kept.
		r.column("municipalityCode").set("0370");
		return r;
	}


	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String municipalityCode = getInput(rInput, "municipalityCode");
		Object[] vo=geoKeysFacade.getCadastralDistrictInMunicipality(municipalityCode, login, password);
		return vo;
	}
}
