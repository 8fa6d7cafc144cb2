/*
 * Fetches the bounding box of a valuation property given its identifier and writes it into an
 * output row. getVO passes the identifier with srs, login and password to the facade. parse casts
 * an element to BoundingBoxVO for the layout from getOutputRowMetadata.
 * FuncValuationPropertyExtentByLandRegistry inherits that layout and parse.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.BoundingBoxVO;
import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public class FuncValuationPropertyExtent extends AbstractGKfunction implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("kmsValuationPropertyIdentifier",5));
	return rm;
	}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	r.column("kmsValuationPropertyIdentifier").set("4390022027");  
	return r;}

	//****************************************************************
	@Override public RowMetadata getOutputRowMetadata( ) { RowMetadata rmd = new RowMetadata("KMSGK",0);
	addRowMetaData_BoundingBoxVO(rmd);
	return rmd; }

	//****************************************************************
	@Override public void parse(Object o,Row rOut) {
	// A ClassCastException follows if an element of the array from getVO is not a BoundingBoxVO.
	BoundingBoxVO obj = (BoundingBoxVO) o;
	setValues_BoundingBoxVO(rOut,obj);
	}
	
	//****************************************************************
	@Override public Object[ ] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception {
	String kmsValuationPropertyIdentifier=getInput(rInput,"kmsValuationPropertyIdentifier");
	// The facade's array is returned directly here, while the land registry variant wraps its
	// result in a one-element array.
	Object[] vo = geoKeysFacade.getValuationPropertyExtent(kmsValuationPropertyIdentifier,srs,login,password);
	return vo;}
	
	//****************************************************************

		}
