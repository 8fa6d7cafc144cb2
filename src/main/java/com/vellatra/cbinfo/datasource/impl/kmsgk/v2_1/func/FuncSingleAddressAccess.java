/*
 * Looks up the address access for one street code, municipality code and street building
 * identifier. The input columns and the sample row are defined here. getOutputRowMetadata and
 * parse are inherited from FuncAddressAccess, so the object returned by the facade must be one
 * that the inherited parse accepts.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncSingleAddressAccess extends FuncAddressAccess implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("streetCode",5));
	rm.add(new ColumnMetadata("municipalityCode",5));
	rm.add(new ColumnMetadata("streetBuildingIdentifier",5));
	return rm;}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	r.column("streetCode").set("6827");
	// The municipality code sample keeps its leading zero because it is set as a string.
	r.column("municipalityCode").set("0373");  
	r.column("streetBuildingIdentifier").set("24");  
	return r;}

	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String streetCode=getInput(rInput,"streetCode");
	String municipalityCode=getInput(rInput,"municipalityCode");
	String streetBuildingIdentifier=getInput(rInput,"streetBuildingIdentifier");
	// The single facade result is stored as the only element of a one-element array.
	Object[] vo=new Object[1];
	vo[0] = geoKeysFacade.getSingleAddressAccess(streetCode,municipalityCode,streetBuildingIdentifier,srs,login,password);
	return vo;}
	
	//****************************************************************

		}
