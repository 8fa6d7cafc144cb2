/*
 * Fetches real properties by a single valuation property identifier and writes each RealPropertyVO
 * into an output row. getVO reads the identifier by the column name declared in
 * getInputRowMetadata and returns the facade's array as is. parse casts one element to
 * RealPropertyVO. FuncValuationPropertyByLandRegistry inherits the output layout and parse, and
 * replaces only the input columns and getVO.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.RealPropertyVO;

public class FuncValuationProperty extends AbstractGKfunction implements IGKfunction

		{

	//****************************************************************
	@Override public RowMetadata getInputRowMetadata (){
	RowMetadata rm=new RowMetadata(0);
	rm.add(new ColumnMetadata("kmsValuationPropertyIdentifier",5));
	return rm;
	}

	//****************************************************************
	@Override public Row getTestInputRow() { Row r=getInputRowMetadata().createRow();
	// The sample identifier is a string of digits, passed to the facade without conversion.
	r.column("kmsValuationPropertyIdentifier").set("4390022027");  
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
	String kmsValuationPropertyIdentifier=getInput(rInput,"kmsValuationPropertyIdentifier");
	// srs is not forwarded; only the identifier and the credentials reach the facade.
	Object[] vo = geoKeysFacade.getValuationProperty(kmsValuationPropertyIdentifier,login,password);
	return vo;}
	
	//****************************************************************

		}
