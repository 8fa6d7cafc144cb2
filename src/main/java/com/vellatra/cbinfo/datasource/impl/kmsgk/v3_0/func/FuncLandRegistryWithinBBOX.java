/*
 * Finds land registry entries inside a rectangle given by two corner points and turns each
 * MinorLandRegistryVO into an output row. The input columns come from
 * addRowMetaData_BoundingBoxVO. getVO builds one PointVO per corner from x, y and srs columns,
 * wraps both in a BoundingBoxVO and sends that with the credentials to the facade.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.BoundingBoxVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.MinorLandRegistryVO;
import dk.evvania.kortforsyningen.v3_0.PointVO;

public class FuncLandRegistryWithinBBOX extends AbstractGKfunction implements IGKfunction
{

	@Override
	public RowMetadata getInputRowMetadata()
	{
		RowMetadata rm=new RowMetadata(0);
		addRowMetaData_BoundingBoxVO(rm);
		return rm;
	}
	
	@Override
	public Row getTestInputRow()
	{
		Row r = getInputRowMetadata().createRow();
		// The test box runs from (550000, 6220000) to (551000, 6221000), a square of 1000 units
		// per side, with both corners in EPSG:25832.
		r.column("x1").set(550000);
		r.column("y1").set(6220000);
		r.column("srs1").set("EPSG:25832");
		r.column("x2").set(551000);
		r.column("y2").set(6221000);
		r.column("srs2").set("EPSG:25832");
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
		PointVO p1=new PointVO();
		// Coordinates are converted with getBigDecimal straight from the column objects, unlike
		// the string inputs that other functions read through getInput.
		p1.setX(getBigDecimal(rInput.column("x1")));
		p1.setY(getBigDecimal(rInput.column("y1")));
		// Each corner takes its srs1 or srs2 input column, or the srs argument when that column is
		// missing or null.
		p1.setSRS(rInput.columnExists("srs1") && !rInput.column("srs1").isNull() ? rInput.column("srs1").toString() : srs);
		PointVO p2=new PointVO();
		p2.setSRS(rInput.columnExists("srs2") && !rInput.column("srs2").isNull() ? rInput.column("srs2").toString() : srs);
		p2.setX(getBigDecimal(rInput.column("x2")));
		p2.setY(getBigDecimal(rInput.column("y2")));
		BoundingBoxVO bb=new BoundingBoxVO();
		bb.setPoint1(p1);
		bb.setPoint2(p2);
		// The srs argument serves only as the corner fallback and is not passed to the facade
		// itself.
		Object[] vo=geoKeysFacade.getLandRegistryWithinBBox(bb, login, password);
		return vo;
	}
}
