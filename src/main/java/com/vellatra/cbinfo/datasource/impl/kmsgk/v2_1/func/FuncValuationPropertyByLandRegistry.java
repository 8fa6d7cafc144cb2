/*
 * Fetches valuation properties by land registry identifier and cadastral district identifier. The
 * output layout and parse come from FuncValuationProperty, so the facade's array must hold
 * RealPropertyVO objects for the inherited cast to work.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncValuationPropertyByLandRegistry extends FuncValuationProperty implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("landRegistryIdentifier",5));
	rm.add(new ColumnMetadata("cadastralDistrictIdentifier",5));
	return rm;
	}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	// Columns are set by name, so these strings must match the column names declared in
	// getInputRowMetadata and read in getVO.
	r.column("landRegistryIdentifier").set("1a");
	r.column("cadastralDistrictIdentifier").set("81052");  
	return r;}

	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String landRegistryIdentifier=        getInput(rInput,"landRegistryIdentifier");
	String cadastralDistrictIdentifier=   getInput(rInput,"cadastralDistrictIdentifier");
	// srs is not forwarded, and the facade's array is returned unchanged to the caller.
	Object[] vo = geoKeysFacade.getValuationPropertyByLandRegistry(landRegistryIdentifier,cadastralDistrictIdentifier,login,password);
	return vo;}

	//****************************************************************

		}
