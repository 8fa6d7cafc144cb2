/*
 * Lists the land registry entries of one cadastral district, whose identifier is read as an int
 * from the input row, and converts each MinorLandRegistryVO into an output row.
 * FuncLandRegistryWithinBBOX produces the same output columns from a bounding box search instead.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.MinorLandRegistryVO;

public class FuncLandRegistry extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		// This column is declared with 3 rather than the 5 used for the string columns elsewhere,
		// and its value is an int both in the test row and in getVO.
		rm.add(new ColumnMetadata("cadastralDistrictIdentifier", 3));
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		r.column("cadastralDistrictIdentifier").set(240751);
		return r;
	}
	
	@Override
	public RowMetadata getOutputRowMetadata()
	{
		RowMetadata rmd=new RowMetadata("KMSGK", 0);
		addRowMetaData_MinorLandRegistryVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut)
	{
		setValues_MinorLandRegistryVO(rOut, (MinorLandRegistryVO)o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception
	{
		int cadastralDistrictIdentifier = getInputInt(rInput, "cadastralDistrictIdentifier");
		Object[] vo=geoKeysFacade.getLandRegistry(cadastralDistrictIdentifier, login, password);
		return vo;
	}
}
