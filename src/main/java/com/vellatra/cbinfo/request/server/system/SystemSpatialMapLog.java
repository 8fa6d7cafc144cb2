/*
 * Returns the tail of the current server log as a table, keeping only lines that pass an optional
 * filter and at most the last N matching lines. readLogLines first counts matches with
 * countMatchingLines, then rereads the file, skipping the early matches and parsing the rest
 * through addLogLine. The result combines the rows, the number of matching lines and the total
 * number of lines read.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.LineFilter;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.pub.Log2File;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class SystemSpatialMapLog extends SystemRequest {

	// Index in "date time" of the separator before the fractional seconds
	private static final int FRACTIONALSECSPOINT = 19; 

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

		String filter = null;

		Log2File log = GlobalRessources.getInstance().getServerLog();

		// Before the server log exists there is nothing to read, so an error result is returned.
		if (log == null)
			return SystemJDAFResult.newJDAFError("Log file not yet available");

		long lastlines = req.getInput().toRow().column(0).toLong();

		// A null second column leaves the filter null, and it is passed to LineFilter as it is.
		if (! req.getInput().toRow().column(1).isNull())
			filter = req.getInput().toRow().column(1).toString();

		final ColumnMetadata[] cm = { new ColumnMetadata("Seq.",       4),
									  new ColumnMetadata("Time",       5),
									  new ColumnMetadata("JDAF sessionid", 5),
									  new ColumnMetadata("JDAF request seq. no.", 5),
									  new ColumnMetadata("Thread id", 5),
									  new ColumnMetadata("Origin",     5),
									  new ColumnMetadata("Info 1",        5),
									  new ColumnMetadata("Info 2",        5),
									  new ColumnMetadata("Elapsed",    5),
									  new ColumnMetadata("Stack trace",5),
									  new ColumnMetadata("Level",      5)
							        };

        final RowMetadata rm = new RowMetadata("SpatialMap Log", cm);

        final RowList rl = rm.createRowList(); 

        String logfile = log.getLastFilename();

        LineFilter lfilter = new LineFilter(filter);

        // Read relevant lines and report # of matching and total lines

        MutableLong matching = new MutableLong();
		MutableLong total = new MutableLong();
			
		readLogLines(logfile, lastlines, lfilter, matching, total, rl);
		
		PComposite pc = SystemUtils.PCompositeTriplet(rl, new Column(matching.get()), new Column(total.get()));
		
		return new SystemJDAFResult(pc);
	}

	
	private static RowList readLogLines(String logfile, long lastlines, LineFilter filter, MutableLong matching, MutableLong total, RowList rl) throws IOException {

    	// Count matches
    	
    	long count = countMatchingLines(logfile, filter);	    	
    	
    	// Determine number of lines to skip after a filter
    	
    	long skiplines = 0;
    	// For example, with 120 matching lines and lastlines 50, the first 70 matches are skipped
    	// and the last 50 become rows; with 30 matches, nothing is skipped.
    	if (count  > lastlines) { skiplines = count - lastlines; } else { skiplines = 0; }

    	// Read the rest
    	
        File f = new File(logfile);

        BufferedReader reader = new BufferedReader(new FileReader(f));

        long totallines = 0;
        long matchinglines = 0;
        
		try {
			String line;
			// This pass still counts every line, so the row sequence numbers stay true 1-based
			// file line numbers.
			while (skiplines > 0 && ((line = reader.readLine()) != null)) {

				totallines += 1;
				if (filter.matches(line)) {  // Filter
					skiplines -= 1;
					matchinglines += 1;
				}
				
			}
			while ((line = reader.readLine()) != null) {
				totallines += 1;
				if (filter.matches(line)) {  // Filter
					addLogLine(totallines, rl, line);
					matchinglines += 1;
				}
			}
		} finally {
			if (reader != null) reader.close();
		}

		// The matching count includes both skipped and reported matches, and the total counts
		// every line read.
		total.set(totallines);
		matching.set(matchinglines);
				
		return rl;
	}

	
	private static long countMatchingLines(String logfile, LineFilter filter) throws IOException {
        

        File f = new File(logfile);

        BufferedReader reader;
        
        // A missing file gives a count of zero instead of an exception.
        try {
        	reader = new BufferedReader(new FileReader(f));
        } catch (FileNotFoundException e) {
        	return 0;
        }

        long count = 0;    

        try {
        	try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (filter.matches(line))
						count++;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return count;
	}

	private static void addLogLine(long lineno, RowList rl, String line) {

		int logfields = rl.getMetadata().size();
		
		// Separators come back as tokens, so an empty field appears as two ; tokens in a row,
		// which the field loop relies on.
		StringTokenizer t = new StringTokenizer(line, ";", true);
		
        Row r = rl.createRow();
        
        r.column(0).set(lineno);
        
        String date =  "";
        String time = "";
        
		if (t.hasMoreTokens()) date = t.nextToken();
		if (t.hasMoreTokens()) t.nextToken();

		if (t.hasMoreTokens()) time = t.nextToken();
		if (t.hasMoreTokens()) t.nextToken();  // Skip separator after time if present

		StringBuilder datetime = new StringBuilder();
		
        datetime.append(date).append(' ').append(time);

        // A colon at the fractional-seconds position becomes a dot, so the seconds read as a
        // decimal; shorter strings are left as they are.
        if (datetime.length() > FRACTIONALSECSPOINT) {
        	if (datetime.charAt(FRACTIONALSECSPOINT) == ':')
        		datetime.setCharAt(FRACTIONALSECSPOINT, '.');
        }
        
        r.column(1).set(datetime.toString());
        
		// Fields fill columns from 2 up to the metadata size, so extra fields are dropped and
		// missing ones leave columns unset. For example, the tail x;;y gives x, then an empty
		// field for ;; and then y.
		for (int i = 2; t.hasMoreTokens() && i < logfields ; i++) {

			String e = t.nextToken();
		
			if (! e.equals(";")) {
				if (t.hasMoreTokens()) t.nextToken(); // Skip separator after field 
			} else {
				e = "";  // Was ';;' 
			}

			r.column(i).set(StringUtil.logentryunescape(e));
		}
	}
}
