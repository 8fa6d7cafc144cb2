/*
 * Retrieves the details of one land registry entry given its identifier and its cadastral district
 * identifier. Both are kept as strings, and the resulting LandRegistryVO is mapped onto the output
 * row.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.LandRegistryVO;

public class FuncLandRegistryInformation extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		rm.add(new ColumnMetadata("landRegistryIdentifier", 5));
		rm.add(new ColumnMetadata("cadastralDistrictIdentifier", 5));
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		// Unlike FuncLandRegistry, the cadastral district identifier is a string here (81052 in
		// the test row), and the registry identifier mixes digits and letters, as in 1b.
		r.column("landRegistryIdentifier").set("1b");
		r.column("cadastralDistrictIdentifier").set("81052");
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK", 0);
		addRowMetaData_LandRegistryVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		LandRegistryVO vo=(LandRegistryVO)o;
		setValues_LandRegistryVO(rOut, vo);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		String landRegistryIdentifier = getInput(rInput, "landRegistryIdentifier");
		String cadastralDistrictIdentifier = getInput(rInput, "cadastralDistrictIdentifier");
		// The facade result is stored as the sole element of a new one-element array. getVO thus
		// returns it in the same Object[] form as the other lookups, and parse must receive it as
		// a LandRegistryVO.
		Object[] vo=new Object[1];
		vo[0]=geoKeysFacade.getLandRegistryInformation(landRegistryIdentifier, cadastralDistrictIdentifier, srs, login, password);
		return vo;
	}
}
