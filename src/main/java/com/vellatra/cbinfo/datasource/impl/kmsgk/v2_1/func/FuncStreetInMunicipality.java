/*
 * Lists the streets of one municipality, taking only a municipality code as input.
 * getOutputRowMetadata and parse are inherited from FuncStreet, so the facade's array must hold
 * StreetVO objects for the inherited cast to succeed.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncStreetInMunicipality extends FuncStreet implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("municipalityCode",5));
	return rm;}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	r.column("municipalityCode").set("0373");  
	return r;}

	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String municipalityCode=getInput(rInput,"municipalityCode");
	// There is no partial name here. srs, login and password go to the facade, and its array is
	// returned as is.
	Object[] vo = geoKeysFacade.getStreetInMunicipality(municipalityCode,srs,login,password);
	return vo;}
	
	//****************************************************************

		}
