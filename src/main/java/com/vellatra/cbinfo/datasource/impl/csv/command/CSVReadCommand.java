/*
 * Serves the read command over a CSV file. The iterator opens the file the connection finds under
 * the context's filename, using the context's delimiter and starting row, and the context then
 * combines it with the optional input row.
 */
package com.vellatra.cbinfo.datasource.impl.csv.command;

import com.vellatra.cbinfo.datasource.impl.csv.CSVConnection;
import com.vellatra.cbinfo.datasource.impl.csv.CSVContext;
import com.vellatra.cbinfo.datasource.impl.csv.CSVIterator;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

public class CSVReadCommand implements Command {

	public String getName() {
		return "read";
	}

	public String getDescription() {
		return null;
	}

	public void remove() throws Exception {
	}

	public Iterator createIterator(CSVConnection connection, CSVContext context, PCollection input) throws Exception {
		// Input must be null or a Row; any other PCollection is refused.
		if (input != null && !(input instanceof Row)) {
			throw new Exception("Only Row objects supported");
		}
		Iterator iter =
			new CSVIterator( connection.getFullPath(context.getFilename()), context.getDelimiter(), context.getRowStartIndex());
		return context.composeIterator(iter, (Row) input);	
	}

}
