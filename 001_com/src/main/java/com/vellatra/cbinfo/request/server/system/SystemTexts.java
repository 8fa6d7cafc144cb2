/*
 * Lists every key of the global language bundle in sorted order, with the key's source file and
 * its text, one row per key.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SystemTexts extends SystemRequest {
	
	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		
		
		LanguageBundle bundle = GlobalRessources.getInstance().getLanguageBundle();
		
		Enumeration keys = bundle.getKeys();
		
	    // The keys are copied into a list because an Enumeration cannot be sorted; the sorted list
	    // is then wrapped back into an enumeration for the loop.
	    List keyList = Collections.list(keys);
	    Collections.sort(keyList);
	    Enumeration<String> sortedEnum = Collections.enumeration(keyList);

		
		ColumnMetadata[] cm = {
				new ColumnMetadata("Key", 5),
				new ColumnMetadata("Source", 5),
				new ColumnMetadata("Value", 5) };
		RowMetadata rm = new RowMetadata("Texts", cm);		
		RowList rl = rm.createRowList();	
		
	
		String filename;
		Row r;

		  while (sortedEnum.hasMoreElements()) {
		      Object key = sortedEnum.nextElement();
		  
		      // A null key is skipped and adds no row.
		      if(key != null) {
		    	  r = rl.createRow();
		    	  r.column(0).set(key.toString());
		    	  
		    	  // The bundle's source path for the key is shown in the form produced by
		    	  // AdminServletUtils.externalizePathName.
		    	  filename = AdminServletUtils.externalizePathName(bundle.getSource(key.toString()));
		    	  r.column(1).set(filename);
		    	  
		    	  // Column 2 takes the key's text from the same bundle, so each row pairs the text
		    	  // with the file it came from.
		    	  r.column(2).set(bundle.getString(key.toString()));
		      }
		  }

		return rl;
	}
	
	
	

}
