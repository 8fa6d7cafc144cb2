package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.NearestAddressVO;
import dk.evvania.kortforsyningen.v3_0.PointVO;

import java.math.BigDecimal;

public class FuncNearestAddress extends AbstractGKfunction
	implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata("maxAddresses", 3));
		// Adds the x1, y1 and srs1 columns that the test row fills in.
		addRowMetaData_PointVO1(rm);
		return rm;
	}

	@Override
	public Row getTestInputRow() {
		Row r = getInputRowMetadata().createRow();
		r.column("x1").set(550000);
		r.column("y1").set(6220000);
		r.column("srs1").set("EPSG:25832");
		r.column("maxAddresses").set(10);
		return r;
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		RowMetadata rmd = new RowMetadata("KMSGK", 0);
		addRowMetaData_NearestAddressVO(rmd);
		return rmd;
	}

	@Override
	public void parse(Object o, Row rOut) {
		setValues_NearestAddressVO(rOut, (NearestAddressVO) o);
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput)
			throws Exception {
		BigDecimal x, y;
		Column col;

		col = rInput.column("x1");
		// A null column gives a null coordinate, not zero. BigDecimal.valueOf keeps the decimal
		// value: 550000 stays 550000 and 0.1 stays 0.1.
		x = col.isNull() ? null : BigDecimal.valueOf(col.toDouble());
		col = rInput.column("y1");
		y = col.isNull() ? null : BigDecimal.valueOf(col.toDouble());
		PointVO p = new PointVO();
		p.setX(x);
		p.setY(y);
		// The point's SRS comes from the row's srs1 column, or the srs argument when the column is
		// missing or null. getNearestAddress takes no separate srs, so the point carries it.
		p.setSRS(rInput.columnExists("srs1") && !rInput.column("srs1").isNull() ? rInput.column("srs1").toString() : srs);

		int maxAddresses = getInputInt(rInput, "maxAddresses");
		Object[] vo;
		vo = geoKeysFacade.getNearestAddress(p, maxAddresses, login, password);
		return vo;
	}

}
