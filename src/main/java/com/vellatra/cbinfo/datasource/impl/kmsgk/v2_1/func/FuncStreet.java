/*
 * Searches streets by a partial street name within a municipality and writes each StreetVO into an
 * output row. getVO reads both inputs by the names declared in getInputRowMetadata, passes them
 * with srs, login and password to the facade, and returns the facade's array as is. parse casts
 * one element to StreetVO. FuncStreetInMunicipality reuses the output layout and parse.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.StreetVO;

public class FuncStreet extends AbstractGKfunction implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("partialStreetName",5));
	rm.add(new ColumnMetadata("municipalityCode",5));
	return rm;}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	// Columns are set by name, so setting them in a different order than declared does not change
	// the row.
	r.column("municipalityCode").set("0373");
	// The sample name ends in an asterisk and is passed to the facade unchanged.
	r.column("partialStreetName").set("Ny*");
	return r;}

	//****************************************************************
	@Override public RowMetadata getOutputRowMetadata( ) { RowMetadata rmd = new RowMetadata("KMSGK",0);
	addRowMetaData_StreetVO(rmd);
	return rmd; }

	//****************************************************************
	@Override public void parse(Object o,Row rOut) {
	StreetVO obj = (StreetVO) o;
	setValues_StreetVO(rOut,obj);
	}
	
	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String partialStreetName=getInput(rInput,"partialStreetName");
	String municipalityCode=  getInput(rInput,"municipalityCode");
	Object[] vo = geoKeysFacade.getStreet(partialStreetName,municipalityCode,srs,login,password);
	return vo;}
	
	//****************************************************************

		}
