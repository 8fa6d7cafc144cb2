/*
 * Adapts the service's address-access lookup to the row model: the input metadata names the two
 * request parameters, getVO reads them from an input row and calls the facade, and parse writes
 * one returned object into an output row. Output columns are those of
 * addRowMetaData_AddressAccessVO, so parse must fill a row made from getOutputRowMetadata.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.v3_0.AddressAccessVO;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;

public class FuncAddressAccess extends AbstractGKfunction implements IGKfunction {

	@Override
	public RowMetadata getInputRowMetadata() {
		{
			RowMetadata rm = new RowMetadata(0);
			rm.add(new ColumnMetadata("streetCode", 5));
			rm.add(new ColumnMetadata("municipalityCode", 5));
			return rm;
		}
	}
	
	@Override
	public Row getTestInputRow() {
		{
			// Fixed sample values for a test call; stored as text, so leading zeros stay.
			Row r = getInputRowMetadata().createRow();
			r.column("streetCode").set("1137");
			r.column("municipalityCode").set("0316");
			return r;
		}		
	}

	@Override
	public RowMetadata getOutputRowMetadata() {
		{
			RowMetadata rmd = new RowMetadata("KMSGK2", 0);
			addRowMetaData_AddressAccessVO(rmd);
			return rmd;
		}
	}

	@Override
	public void parse(Object o, Row rOut) {
		{
			// Casting means any object other than an AddressAccessVO throws ClassCastException;
			// the writes match the inherited setValues_AddressAccessVO.
			AddressAccessVO vo = (AddressAccessVO) o;
			rOut.column("municipalityCode").set(vo.getMunicipalityCode());
			rOut.column("streetBuildingIdentifier").set(vo.getStreetBuildingIdentifier());
			rOut.column("streetCode").set(vo.getStreetCode());
			
			setValues_PointVO1(rOut, vo.getAddressAccessLocation());
		}
	}

	@Override
	public Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade, String srs, String login, String password, Row rInput) throws Exception {
		{
			// Missing input columns reach the facade as null.
			String streetCode = getInput(rInput, "streetCode");
			String municipalityCode = getInput(rInput, "municipalityCode");
			
			Object[] vo = geoKeysFacade.getAddressAccess(streetCode, municipalityCode, srs, login, password); 
			
			return vo;
		}
	}

}
