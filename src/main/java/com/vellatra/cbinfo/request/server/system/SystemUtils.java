package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.LineFilter;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;

import org.jdom.output.XMLOutputter;
import org.w3c.dom.Node;

public class SystemUtils
{
	private SystemUtils()
	{
	}

	/**
	 * All patterns use the JVM default time zone. The filename pattern gives text such as
	 * '20160226-110435', which sorts by time as plain text.
	 */
	public static final SimpleDateFormat	iso8601				= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat	iso8601filename		= new SimpleDateFormat("yyyyMMdd-HHmmss");
	public static final SimpleDateFormat	iso8601mins			= new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat	iso8601minscompact	= new SimpleDateFormat("yyyy-MM-dd_HHmm");
	public static final SimpleDateFormat	iso8601date			= new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat	iso8601millis_fmt	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * The formatters are shared, so each use holds the formatter's lock.
	 */
	private static String formatLocked(SimpleDateFormat fmt, Date date)
	{
		synchronized (fmt)
		{
			return fmt.format(date);
		}
	}

	/**
	 * Return current time formatted according to IS0 8601 as a String.
	 */
	public static String iso8601()
	{
		return iso8601(System.currentTimeMillis());
	}

	/**
	 * Return the given date formatted according to IS0 8601 as String
	 */
	public static String iso8601(Date date)
	{
		assert date !=null;
		return formatLocked(iso8601, date);
	}

	/**
	 * Create a file name that functions according to ISO 8601 and will sort correctly
	 * according to date. Does not contain white space.
	 */
	public static String iso8601filename(long millis)
	{
		return formatLocked(iso8601filename, new Date(millis));
	}

	/**
	 * Create a file name that functions according to ISO 8601 and will sort correctly
	 * according to date. Does not contain white space.
	 */
	public static String iso8601filename(Date date)
	{
		assert date != null;
		return formatLocked(iso8601filename, date);
	}

	/**
	 * Return the given time formatted according to IS0 8601 as String
	 */
	public static String iso8601(long millis)
	{
		return formatLocked(iso8601, new Date(millis));
	}

	/**
	 * Return current time formatted according to IS0 8601 as a String.
	 * Does not give seconds, only minutes.
	 */
	public static String iso8601mins()
	{
		return iso8601mins(System.currentTimeMillis());
	}

	/**
	 * Return time of supplied Date formatted according to IS0 8601
	 * as String.  Does not give seconds, only minutes.
	 */
	public static String iso8601mins(Date date)
	{
		assert date != null;
		return formatLocked(iso8601mins, date);
	}

	public static String iso8601mins(long millis)
	{
		return formatLocked(iso8601mins, new Date(millis));
	}

	public static String iso8601minscompact()
	{
		return iso8601minscompact(System.currentTimeMillis());
	}

	public static String iso8601minscompact(long millis)
	{
		return formatLocked(iso8601minscompact, new Date(millis));
	}

	public static String iso8601minscompact(Date date)
	{
		assert date != null;
		return formatLocked(iso8601minscompact, date);
	}

	/**
	 * Return current date formatted according to IS0 8601 as String
	 */
	public static String iso8601date()
	{
		return formatLocked(iso8601date, new Date(System.currentTimeMillis()));
	}

	/**
	 * Return the given date formatted according to IS0 8601 as String
	 */
	public static String iso8601date(Date date)
	{
		assert date != null;
		return formatLocked(iso8601date, date);
	}

	/**
	 * Format date as iso8601date.
	 */
	public static String iso8601date(long millis)
	{
		return formatLocked(iso8601date, new Date(millis));
	}

	/**
	 * Return current time formatted according to IS0 8601 as String
	 */
	public static String iso8601milli()
	{
		return iso8601millis(System.currentTimeMillis());
	}

	/**
	 * Return the given date formatted according to IS0 8601 as String with seconds and milliseconds.
	 * @param date A date object.
	 * @return The date formatted as String according to ISO 8601
	 */
	public static String iso8601millis(Date date)
	{
		assert date != null;
		return formatLocked(iso8601millis_fmt, date);
	}

    public static String iso8601millis(long millis)
    {
        return formatLocked(iso8601millis_fmt, new Date(millis));
    }

	/**
	 * Shared buffer for iso8601millis_fast(), with the fixed separators filled in.
	 */
	static char[] isodate = new char[23];
	/**
	 * Positions 4, 7, 10, 13, 16 and 19 hold separators that the formatter never overwrites, so
	 * they are set only once.
	 */
	static
	{
		isodate[4] = '-';
		isodate[7] = '-';
		isodate[10] = ' ';
		isodate[13] = ':';
		isodate[16] = ':';
		isodate[19] = '.';
	}

	/**
	 * Returns a NNNN-NN-NN NN:NN:NN.NNN date.
	 */
	public static String iso8601millis_fast(long time)
	{
		return iso8601millis_fast(new Date(time));
	}

	/**
	 * This is actually a bit faster than SimpleDateFormat, though it is limited to a four digit year.
	 * ISO 8601 engine (manually instantiated)
	 * @return The date formatted as String according to ISO 8601: NNNN-NN-NN NN:NN:NN.NNN
	 */
	public static synchronized String iso8601millis_fast(Date date)
	{
		assert date != null;
		int year = date.getYear() + 1900;
		int month = date.getMonth() + 1;
		int day = date.getDate();
		int hour = date.getHours();
		int min = date.getMinutes();
		int sec = date.getSeconds();

		// This gives the millisecond part of the epoch time, for example 1456481075999 % 1000 =
		// 999.
		int millis = (int)(date.getTime() % 1000);

		// A year of 10000 or more puts a non-digit character here, so only four-digit years give
		// valid text.
		isodate[0] = (char)((year / 1000) + '0');
		
		isodate[1] = (char)((year / 100) % 10 + '0');
		isodate[2] = (char)((year / 10) % 10 + '0');
		isodate[3] = (char)(year % 10 + '0');

		isodate[5] = (char)((month / 10) + '0');
		isodate[6] = (char)(month % 10 + '0');

		isodate[8] = (char)((day / 10) + '0');
		isodate[9] = (char)(day % 10 + '0');

		isodate[11] = (char)((hour / 10) + '0');
		isodate[12] = (char)(hour % 10 + '0');

		isodate[14] = (char)((min / 10) + '0');
		isodate[15] = (char)(min % 10 + '0');

		isodate[17] = (char)((sec / 10) + '0');
		isodate[18] = (char)(sec % 10 + '0');

		// 999 is split as 999/100=9, 99%10=9, 9%10=9. Values under 100 get leading zeros, for
		// example 7 gives "007".
		isodate[20] = (char)((millis / 100) + '0');
		isodate[21] = (char)((millis / 10) % 10 + '0');
		isodate[22] = (char)(millis % 10 + '0');

		// Every call overwrites the shared buffer. new String copies it, so the returned value
		// does not change on later calls.
		return new String(isodate);
	}


	/**
	 * Formats a DOM Node as XML, ready to be used with System.out.println().
	 * @param node The node to format.
	 * @return A formatted String with the XML node. The encoding is UTF-8.
	 */
	public static String formatNode(Node node) throws IOException, UnsupportedEncodingException
	{
		assert node != null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLOutputter outputter = new XMLOutputter();
		outputter.setIndent("    ");
		outputter.setNewlines(true);
		outputter.setTrimAllWhite(true);
		outputter.output(XMLTools2.getJDOMElement(node), baos);

		// The charset used to decode here must match the encoding the outputter writes.
		String s = baos.toString("UTF-8"); // Keep the coding in one location.

		baos.close();
		return s;
	}


	/**
	 * The dirname is resolved against 'cbinfo.wwwroot.dir'. Only plain files are deleted, and
	 * subdirectories are left alone. A missing or unreadable directory deletes nothing. A failed
	 * delete is ignored.
	 */
	public static void deleteFiles(String dirname, FilenameFilter filter) throws Exception {
		assert dirname != null;
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String absDirname = FileNames.getAbsFilename(param, "cbinfo.wwwroot.dir", dirname);

		File dir = new File(absDirname);

		File files[] = filter == null ? dir.listFiles() : dir.listFiles(filter);

		if (files == null)
			return;

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile())
				files[i].delete();
		}
	}

	/**
	 * A null filter lists every file, including '.gz'.
	 */
	public static SystemJDAFResult applDirectoryToSystemJDAFResult(String dirname) throws Exception
	{
		assert dirname != null;
		return applDirectoryToSystemJDAFResult(dirname, null); //We do **not** want a noncompressedfilter.
	}

	/**
	 * The dirname is resolved against 'cbinfo.wwwroot.dir' before listing. The error message shows
	 * the resolved path.
	 */
	public static SystemJDAFResult applDirectoryToSystemJDAFResult(String dirname, FilenameFilter filter) throws Exception
	{
		assert dirname != null;
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		dirname = FileNames.getAbsFilename(param, "cbinfo.wwwroot.dir", dirname);

		RowList rl = SystemUtils.directoryToRowList(dirname, filter);
		if (rl == null)
			return SystemJDAFResult.newJDAFError("Unable to read directory \"" + dirname + '"');
		else
			return new SystemJDAFResult(rl);
	}

	/**
	 * Same as applDirectoryToSystemJDAFResult, but returns the RowList directly (null if the directory can't be read).
	 */
	public static RowList applDirectoryToRowList(String dirname) throws Exception
	{
		assert dirname!=null;
		return applDirectoryToRowList(dirname, null);
	}
	/**
	 * The dirname is resolved against 'cbinfo.wwwroot.dir', then the directory is listed. Returns
	 * null if it cannot be read.
	 */
	public static RowList applDirectoryToRowList(String dirname, FilenameFilter filter) throws Exception
	{
		assert dirname!=null;
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		dirname = FileNames.getAbsFilename(param, "cbinfo.wwwroot.dir", dirname);

		return directoryToRowList(dirname, filter);
	}

    public static SystemJDAFResult directoryToSystemJDAFResult(String dirname) throws Exception
    {
		assert dirname!=null;
		return directoryToSystemJDAFResult(dirname, null);
	}
    

	public static SystemJDAFResult directoryToSystemJDAFResult(String dirname, FilenameFilter filter) throws Exception
	{
		assert dirname!=null;
		RowList rl = directoryToRowList(dirname,filter);
		if (rl == null)
			return SystemJDAFResult.newJDAFError("Unable to read directory \"" + dirname + '"');
		else
			return new SystemJDAFResult(rl);
	}

	public static RowList directoryToRowList(String dirname) throws Exception
	{
		assert dirname!=null;
		return directoryToRowList(dirname, null);
	}

	/**
	 * This does the actual work.
	 * 
	 * @param dirname
	 * @param filter
	 * @return RowList with the files in the directory, or null if the directory can't be read.
	 * @throws Exception 
	 */
	public static RowList directoryToRowList(String dirname, FilenameFilter filter) throws Exception
	{
		assert dirname != null;

		File dir = new File(dirname);
		// listFiles returns null when the path is not a directory or cannot be read.
		File files[] = filter != null ? dir.listFiles(filter) : dir.listFiles();
		if (files == null)
			return null;
		
		ColumnMetadata cm[] = {
				new ColumnMetadata("Filename", 5),
				new ColumnMetadata("Size", 4),
				new ColumnMetadata("Date", 5) };
		RowMetadata rm = new RowMetadata("directory listing", cm);
		RowList rl = rm.createRowList();

		// Rows show the externalized directory, plus '/', plus the file name. They are not
		// absolute File paths.
		String dirprefix = AdminServletUtils.externalizePathName(dirname);
		for (int i = 0; i < files.length; i++)
		{
			// Subdirectories and other non-file entries are skipped. Row order is whatever
			// listFiles returns.
			if (!files[i].isFile())
				continue;
			String filename = files[i].getName();
			RowListUtils.addRow(rl, dirprefix + '/' + filename, files[i].length(), iso8601(files[i].lastModified()));
		}
		
		return rl;
	}

	/**
	 * Reads a text file and returns it as StringBuilder
	 * @param textfile The file to read.
	 */
	public static StringBuilder readTextFile(String textfile) throws FileNotFoundException, IOException
	{
		assert textfile != null;
		return readTextFile(textfile, (String)null);
	}

	/**
	 * Reads a text file and returns it as StringBuilder
	 * @param textfile The file to read.
	 * @param filter Lines that match the filter will be added, only these lines.
	 */
	public static StringBuilder readTextFile(String textfile, String filter) throws FileNotFoundException, IOException
	{
		assert textfile != null;
		return readTextFile( textfile, filter, new StringBuilder() );
	}

	/**
	 * Reads a textfile and appends the whole into a StringBuilder.
	 * @param textFile Name of text file to read.
	 * @return StringBuilder with supplied file appended.
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @see readTextFile(String,String)
	 */
	public static StringBuilder readTextFile( String textFile, StringBuilder sb ) throws FileNotFoundException, IOException
	{
		assert textFile !=null;
		assert sb != null;
		return readTextFile( textFile, null, sb );
	}

    /**
     * Reads a textfile and appends the whole into a StringBuilder.
     * @param textFile Name of text file to read.
     * @param filter Lines that match the filter will be added, only these lines.
     * @return StringBuilder with supplied file appended.
     */
	public static StringBuilder readTextFile( String textFile, String filter, StringBuilder sb)
	{
        assert textFile != null;
        assert sb != null;
		return readTextFile( textFile, filter, new MutableLong(), sb );
	}


    /**
     * Reads a textfile and returns it as a StringBuilder
     * @param textFile Name of text file to read.
     * @param linesread Output parameter: How many lines were read, while filtering if any.
     * @return StringBuilder with the whole file appended into.
     */
    public static StringBuilder readTextFile( String textFile, String filter, MutableLong linesread)
    {
        assert textFile != null; 
        assert linesread != null;

        return readTextFile(textFile, filter, linesread, new StringBuilder());
    }
    
    /**
     * Does the actual work for all the overloads of readTextFile().
     * @param textFile Textfile to read.
     * @param filter Filter to apply.  Lines that match will be added to the file, 
     * only these lines.
     * @param linesread Lines read, output parameter; stays -1 if the file is not found.
     * @param sb StringBuilder to append to.
     * @return sb with the contents of textFile appended, filtered if a filter was specified. 
     */
    public static StringBuilder readTextFile( String textFile, String filter, MutableLong linesread, StringBuilder sb)
    {
        assert textFile !=null;
        assert linesread != null;
        assert sb != null;   
        final int memfraction = 4; // Divide by 4: Max 1/4th of available memory, or it's getting too unresponsible.

        LineFilter lfilter = new LineFilter(filter);

        File f = new File(textFile);
        // -1 stays only when the file cannot be opened. On an IOException while reading, the count
        // of lines appended so far is stored.
        linesread.set(-1);

        // The cap comes from free memory at call time. For example, 400 MB free gives a cap of
        // about 100 MB.
        long maxsize = Runtime.getRuntime().freeMemory() / memfraction;

        BufferedReader reader;
        long nlines =0;
        try
        {
            reader = new BufferedReader( new FileReader(f) );
        }
        catch( FileNotFoundException e )
        {
            // If the file is not there, it's OK, because it's not always there.
            return sb;
        }
        try
        {
            try
            {
                long approxsize = 0;
                // The size check runs after readLine, so once the cap is reached, one more line is
                // read and then dropped.
                for( String line; (line=reader.readLine()) != null && approxsize < maxsize; )
                {
                    if(lfilter.matches(line))
                    {
                        sb.append(line);
                        sb.append('\n');
                        // Two bytes per char, plus 2 for the newline. A 1,000-character line
                        // counts as 2,002. Only lines that pass the filter count toward the cap.
                        approxsize += 2*line.length() + 2; // 2*line.length() to handle unicode characters.
                        ++nlines;
                    }
                }

                // The line that crosses the cap is still kept. The marker is also added when the
                // last line of the file reaches the cap exactly.
                if( approxsize >= maxsize )
                    sb.append("\n\n\nFILE TOO LARGE -- TRUNCATED\n");

            }
            finally
            {
                reader.close();
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        linesread.set(nlines);
		return sb;
    }



	public static PComposite PCompositePair(PCollection first, PCollection second)
	{
		PComposite pc = new PComposite();
		pc.add(first);
		pc.add(second);
		return pc;
	}

	
	public static PComposite PCompositeTriplet(PCollection first, PCollection second, PCollection third)
	{
		PComposite pc = new PComposite();
		pc.add(first);
		pc.add(second);
		pc.add(third);
		return pc;
	}

	
	/**
	 * Does the Java runtime support unlimited strength for cryptography?
	 * 
	 * @return true if unlimited crypto strength is supported.
	 */
	public static boolean isUnlimitedCryptoSupported() 
	{
		boolean unlimited = false;

		try {
			// The limited JCE policy caps AES at 128 bits, so reaching 256 means the unlimited
			// policy is active.
			unlimited = Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (NoSuchAlgorithmException e) {unlimited = false;
		} catch (InvalidParameterException e) {unlimited = false;
		}
		
		return unlimited;
	}
	
	/**
	 * Null becomes the plain text "null" with no quotes. quotedbl and quotesgl follow the same
	 * rule.
	 */
	public static String nullify(Object obj) 
	{
		if (obj == null)
			return "null";
		return obj.toString();
	}

	public static String quotedbl(Object obj) 
	{
		if (obj == null)
			return "null";
		// Wraps the text in double quotes, for example "a" becomes "\"a\"". A null input is never
		// quoted.
		return '"' + obj.toString() + '"';
	}

	public static String quotesgl(Object obj) 
	{
		if (obj == null)
			return "null";
		return '\'' + obj.toString() + '\'';
	}
	
	/**
	 * Used to exclude compressed .gz logs files. 
	 */
	public static class NoncompressedFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name) 
		{
			return !name.endsWith(".gz");
		}
	}
	
	/** For excluding all compressed Logger files from a directory listing. */
	public static final NoncompressedFilter noncompressedfilter = new NoncompressedFilter();

	public static String getHostName() {
		// HOSTNAME is tried first and COMPUTERNAME second. Returns null when neither is set.
		String hostname = System.getenv("HOSTNAME");
		
		if (hostname == null)
			hostname = System.getenv("COMPUTERNAME");

		return hostname;
	}

	/**
	 * True only if all six configured files exist. The first one missing stops the check.
	 */
	public static boolean mapserverFilesAvailable() {
		if ( ! checkParamFileExists("cbinfo.mapserver.exe") )
			return false;

		if ( ! checkParamFileExists("cbinfo.ogr2ogr.exe") )
			return false;

		if ( ! checkParamFileExists("cbinfo.shptree.exe") )
			return false;

		if ( ! checkParamFileExists("cbinfo.transformer.exe") )
			return false;

		if ( ! checkParamFileExists("cbinfo.wms.mapserver.exe") )
			return false;

		if ( ! checkParamFileExists("cbinfo.mapserver.epsg.file") )
			return false;

		return true;
	}

	private static boolean checkParamFileExists(String param) {
		String filename = CBInfoParam.getStringValue(param);

		return new File(filename).exists();
	}

}
