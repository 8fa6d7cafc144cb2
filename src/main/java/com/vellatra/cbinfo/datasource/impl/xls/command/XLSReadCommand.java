/*
 * Implements the "read" command for Excel files. createIterator builds a chain: an XLSIterator
 * over the workbook, wrapped in a RowCacheIterator, then passed through the context's filters.
 * execute drains that chain into one RowList.
 */
package com.vellatra.cbinfo.datasource.impl.xls.command;

import com.vellatra.cbinfo.datasource.impl.xls.XLSConnection;
import com.vellatra.cbinfo.datasource.impl.xls.XLSContext;
import com.vellatra.cbinfo.datasource.impl.xls.XLSIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.RowCacheIterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**
 * Implements the readcommand for xls files
 *
 *
 */
public class XLSReadCommand extends XLSCommand {

	public XLSReadCommand() {
		super("read");
	}

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.datasource.impl.xls.command.XLSCommand#execute(com.vellatra.cbinfo.datasource.impl.xls.XLSConnection, com.vellatra.cbinfo.datasource.impl.xls.XLSContext, com.vellatra.jdaf.pcollection.PCollection)
	 */
	@Override
	public Object execute(XLSConnection connection, XLSContext context, PCollection input) throws Exception {
		Iterator iterator=null;
		RowList result=null;
		// The list is created from the first row's metadata, so a source with no rows makes this
		// return null rather than an empty list. The finally block closes the chain even when
		// reading fails.
		try {
			iterator=createIterator(connection, context, input);
			
			while( iterator.hasNext() ) {
				Row r=(Row)iterator.next();
				if( result==null )
					result=r.getMetadata().createRowList();
				result.add(r);
			}
		}
		finally {
			if( iterator!=null )
				iterator.close();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.vellatra.cbinfo.datasource.impl.xls.command.XLSCommand#createIterator(com.vellatra.cbinfo.datasource.impl.xls.XLSConnection, com.vellatra.cbinfo.datasource.impl.xls.XLSContext, com.vellatra.jdaf.pcollection.PCollection)
	 */
	@Override
	public Iterator createIterator(XLSConnection connection, XLSContext context, PCollection input) throws Exception {
		// Input must be null or a Row, because it is cast to Row when the filters are composed.
		if( input!= null && !(input instanceof Row) ) 
			throw new Exception("Only Row objects supported");
		// A start index above zero marks the first sheet row as a header. For example, 1 yields
		// header names, while 0 yields col0, col1 and so on.
		boolean useHeaderRow=context.getRowStartIndex()>0;		
		// The path combines the connection with the context's file name, and data types are always
		// enabled here.
		Iterator iter=new XLSIterator(connection.getFullPath(context.getFilename()), useHeaderRow, true); // true = use data types
		
		// Add cache functionality
		iter=new RowCacheIterator(iter);
		
		// Do the filtering
		iter=context.composeIterator(iter, (Row)input);
		
		return iter;
	}
}
