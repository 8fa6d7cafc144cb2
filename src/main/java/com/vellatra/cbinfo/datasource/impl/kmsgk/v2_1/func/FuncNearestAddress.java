/*
 * Finds the addresses nearest to one point through the facade's getNearestAddress call. Input rows
 * carry maxAddresses plus the point columns x1, y1 and srs1. getVO builds a PointVO from them and
 * passes the count along. Each object the call returns is then written into an output row by
 * parse, using the NearestAddressVO columns.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.PointVO;

/**
 * Finds up to maxAddresses addresses nearest to one point.
 */
public class FuncNearestAddress extends AbstractGKfunction implements IGKfunction {
	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getInputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rm = new com.vellatra.jdaf.pcollection.RowMetadata(0);
		// Column type 3 holds the address count, which getVO reads by name rather than by
		// position.
		rm.add(new com.vellatra.jdaf.pcollection.ColumnMetadata("maxAddresses", 3));
		addRowMetaData_PointVO1(rm);
		return rm;
	}

	@Override
	public com.vellatra.jdaf.pcollection.Row getTestInputRow() {
		com.vellatra.jdaf.pcollection.Row r = getInputRowMetadata().createRow();
		r.column("x1").set(550000);
		r.column("y1").set(6220000);
		r.column("srs1").set("EPSG:25832");
		r.column("maxAddresses").set(10);
		return r;
	}

	@Override
	public com.vellatra.jdaf.pcollection.RowMetadata getOutputRowMetadata() {
		com.vellatra.jdaf.pcollection.RowMetadata rmd = new com.vellatra.jdaf.pcollection.RowMetadata("KMSGK", 0);
		addRowMetaData_NearestAddressVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, com.vellatra.jdaf.pcollection.Row rOut) {
		setValues_NearestAddressVO(rOut, (dk.evvania.kortforsyningen.NearestAddressVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password,
			com.vellatra.jdaf.pcollection.Row rInput) throws Exception {
		com.vellatra.jdaf.pcollection.Column col = rInput.column("x1");
		// A null column gives a null coordinate, not zero. BigDecimal.valueOf goes through the
		// double's string, so the test value 550000 becomes 550000.0 with scale 1.
		java.math.BigDecimal x = col.isNull() ? null : java.math.BigDecimal.valueOf(col.toDouble());
		col = rInput.column("y1");
		java.math.BigDecimal y = col.isNull() ? null : java.math.BigDecimal.valueOf(col.toDouble());
		PointVO p = new PointVO();
		p.setX(x);
		p.setY(y);
		// The point takes the srs1 column of the input row, or the srs parameter when srs1 is
		// missing or empty.
		p.setSRS(rInput.columnExists("srs1") && !rInput.column("srs1").isNull() ? rInput.column("srs1").toString() : srs);
		// maxAddresses is read from an int column. The test row asks for 10.
		int maxAddresses = getInputInt(rInput, "maxAddresses");
		// parse later casts each returned element to NearestAddressVO, so an element of any other
		// type fails there with ClassCastException.
		Object[] vo = geoKeysFacade.getNearestAddress(p, maxAddresses, login, password);
		return vo;
	}
}
