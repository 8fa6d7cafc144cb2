/*
 * Finds land registry entries inside a rectangle. The input columns come from
 * addRowMetaData_BoundingBoxVO, and getVO turns them into two PointVOs joined in a BoundingBoxVO.
 * getLandRegistryWithinBBox returns the entries, which parse writes as MinorLandRegistryVO rows
 * under "KMSGK", the same layout FuncLandRegistry uses.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.BoundingBoxVO;
import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.PointVO;

public class FuncLandRegistryWithinBBOX extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		addRowMetaData_BoundingBoxVO(rm);
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		// These names must match the columns added by addRowMetaData_BoundingBoxVO, because
		// column() looks them up by name. The numbers are set as ints and read back through
		// getBigDecimal.
		r.column("x1").set(550000);
		r.column("y1").set(6220000);
		r.column("srs1").set("EPSG:25832");
		r.column("x2").set(551000);
		r.column("y2").set(6221000);
		r.column("srs2").set("EPSG:25832");
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_MinorLandRegistryVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_MinorLandRegistryVO(rOut, (dk.evvania.kortforsyningen.MinorLandRegistryVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		PointVO p1 = new PointVO();
		p1.setX(getBigDecimal(rInput.column("x1")));
		p1.setY(getBigDecimal(rInput.column("y1")));
		// Each point takes its srs1 or srs2 input column, or the srs parameter when that column is
		// missing or null.
		p1.setSRS(rInput.columnExists("srs1") && !rInput.column("srs1").isNull() ? rInput.column("srs1").toString() : srs);
		PointVO p2 = new PointVO();
		p2.setSRS(rInput.columnExists("srs2") && !rInput.column("srs2").isNull() ? rInput.column("srs2").toString() : srs);
		p2.setX(getBigDecimal(rInput.column("x2")));
		p2.setY(getBigDecimal(rInput.column("y2")));
		BoundingBoxVO bb = new BoundingBoxVO();
		bb.setPoint1(p1);
		bb.setPoint2(p2);
		// No srs is passed here, since each point carries its own.
		Object[] vo = geoKeysFacade.getLandRegistryWithinBBox(bb, login, password);
		return vo;
	}

}
