/*
 * Fetches real properties by land registry identifier and cadastral district identifier, and
 * writes each RealPropertyVO into an output row. getVO reads the two inputs by the column names
 * declared in getInputRowMetadata. It passes them with the login and password to the facade and
 * returns the facade's array as is. parse casts one element to RealPropertyVO and fills a row laid
 * out by getOutputRowMetadata.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.RealPropertyVO;

public class FuncRealPropertyByLandRegistry extends AbstractGKfunction implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("landRegistryIdentifier",5));
	rm.add(new ColumnMetadata("cadastralDistrictIdentifier",5));
	return rm;}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	// Columns are set by name, so these strings must match the names declared in
	// getInputRowMetadata.
	r.column("landRegistryIdentifier").set("1a");
	r.column("cadastralDistrictIdentifier").set("81052");  
	return r;}

	//****************************************************************
	@Override public RowMetadata getOutputRowMetadata( ) { RowMetadata rmd = new RowMetadata("KMSGK",0);
	addRowMetaData_RealPropertyVO(rmd);
	return rmd; }

	//****************************************************************
	@Override public void parse(Object o,Row rOut) {
	RealPropertyVO obj = (RealPropertyVO) o;
	setValues_RealPropertyVO(rOut,obj);
	}
	
	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String landRegistryIdentifier=getInput(rInput,"landRegistryIdentifier");
	String cadastralDistrictIdentifier=getInput(rInput,"cadastralDistrictIdentifier");
	// The srs argument is not forwarded here, and the result array comes straight from the facade.
	Object[] vo = geoKeysFacade.getRealPropertyByLandRegistry(landRegistryIdentifier,cadastralDistrictIdentifier,login,password);
	return vo;}
	
	//****************************************************************

		}
