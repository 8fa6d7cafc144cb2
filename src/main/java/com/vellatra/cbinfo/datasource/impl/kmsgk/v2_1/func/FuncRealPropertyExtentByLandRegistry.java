/*
 * Fetches the bounding box of a real property identified by land registry and cadastral district
 * identifiers, and writes it into an output row. getVO reads both inputs by name and passes them
 * with srs, login and password to the facade. parse casts the result to BoundingBoxVO for the row
 * described by getOutputRowMetadata.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.BoundingBoxVO;
import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncRealPropertyExtentByLandRegistry extends AbstractGKfunction implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("landRegistryIdentifier",5));
	rm.add(new ColumnMetadata("cadastralDistrictIdentifier",5));
	return rm;}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	r.column("landRegistryIdentifier").set("1a");
	r.column("cadastralDistrictIdentifier").set("81052");  
	return r;}

	//****************************************************************
	@Override public RowMetadata getOutputRowMetadata( ) { RowMetadata rmd = new RowMetadata("KMSGK",0);
	addRowMetaData_BoundingBoxVO(rmd);
	return rmd; }

	//****************************************************************
	@Override public void parse(Object o,Row rOut) {
	// The cast fails with ClassCastException unless getVO put a BoundingBoxVO in the array, so the
	// two must change together.
	BoundingBoxVO obj = (BoundingBoxVO) o;
	setValues_BoundingBoxVO(rOut,obj);
	}
	
	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String landRegistryIdentifier=getInput(rInput,"landRegistryIdentifier");
	String cadastralDistrictIdentifier=getInput(rInput,"cadastralDistrictIdentifier");
	// The facade result becomes the only element of a one-element array, so parse receives it
	// directly and can cast it as a BoundingBoxVO.
	Object[] vo=new Object[1];
	vo[0] = geoKeysFacade.getRealPropertyExtentByLandRegistry(landRegistryIdentifier,cadastralDistrictIdentifier,srs,login,password);
	return vo;}
	
	//****************************************************************

		}
