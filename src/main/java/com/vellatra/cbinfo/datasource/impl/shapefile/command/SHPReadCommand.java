/*
 * Reads the shapefile through an SHPIterator with no spatial envelope. It then passes that
 * iterator, with the input row, to the context's composeIterator and returns whatever that yields.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPIterator;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

public class SHPReadCommand  extends SHPAbstractReadCommand
{
	
	public SHPReadCommand() throws Exception
	{
		super("read");
	}
	
	public  Iterator createIterator(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		// A null input is allowed and reaches composeIterator as null. Any other non-Row input is
		// rejected.
		if (input != null && !(input instanceof Row)) throw new Exception("Only Row objects supported");
		
		Iterator iter = new SHPIterator(connection.getFullPath(context.getFilename()),null);
		
		iter = context.composeIterator(iter, (Row)input);
		

		return iter;
	}
	

}
