/*
 * Fetches the bounding box of a valuation property given land registry and cadastral district
 * identifiers. The output layout and parse are inherited from FuncValuationPropertyExtent, so the
 * value passed on must be a BoundingBoxVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncValuationPropertyExtentByLandRegistry extends FuncValuationPropertyExtent implements IGKfunction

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
	// Columns are set by name, so these keys must match getInputRowMetadata and the reads in
	// getVO.
	r.column("landRegistryIdentifier").set("1a");
	r.column("cadastralDistrictIdentifier").set("81052");  
	return r;}

	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String landRegistryIdentifier=getInput(rInput,"landRegistryIdentifier");
	String cadastralDistrictIdentifier=getInput(rInput,"cadastralDistrictIdentifier");
	// The facade result becomes the only element of a one-element array to fit the Object[]
	// return.
	Object[] vo=new Object[1];
	vo[0] = geoKeysFacade.getValuationPropertyExtentByLandRegistry(landRegistryIdentifier,cadastralDistrictIdentifier,srs,login,password);
	return vo;}
	
	//****************************************************************

		}
