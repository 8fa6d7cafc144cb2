/*
 * Contract for each lookup: getInputRowMetadata names the input columns, and getVO calls the
 * facade with them and the credentials. parse fills a row laid out by getOutputRowMetadata, and
 * getTestInputRow supplies sample input.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v2_1.func;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import dk.evvania.kortforsyningen.IGeoKeysFacadeImpl;

public interface IGKfunction 
      	{
	abstract RowMetadata getInputRowMetadata(); 
	abstract RowMetadata getOutputRowMetadata(); 
	abstract void parse(Object o,Row rOut); // Udlæs resultat VO'erne til JDAF's Row'er

	// Udfør funktionen 
	abstract Object[] getVO(IGeoKeysFacadeImpl geoKeysFacade,String srs,String login,String password,Row rInput) throws Exception;
	
	// Hjælpe metoder: 
	abstract Row getTestInputRow();



	      }
