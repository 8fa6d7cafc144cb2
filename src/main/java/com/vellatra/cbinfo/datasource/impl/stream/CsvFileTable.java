/*
 * Stores rows in a semicolon-separated text file and reads them back as typed rows. A new file
 * starts with '#' comment lines and one metadata line of name:type pairs taken from the first
 * written row, and each further line is one record. Text values are escaped so the separators
 * survive, nulls are written as a marker, and timestamps use a fixed GMT format. An instance is
 * either reading (mode 1) or writing (mode 2): the first read or write binds the mode, and reset
 * closes the stream and returns to the unbound mode 0.
 */
package com.vellatra.cbinfo.datasource.impl.stream;

import com.vellatra.cbinfo.util.BOMInputStreamReader;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CsvFileTable implements StreamInterface 
{
	public static final String FORMAT_VERSION 		= "1.0";
	/**
	 * '&' has its own escape, so a text value equal to the null marker is written as
	 * "&amp&null&amp&" and read back as text rather than as null.
	 */
	private static final char   RECORD_SEPARATOR 	= '\n';
	private static final String RECORD_SEPARATOR_ENCODE 	= "&nl&";
	private static final char   COLUMN_SEPARATOR 			= ';';
	private static final String COLUMN_SEPARATOR_ENCODE	= "&sem&";
	private static final char   ESCAPE 				= '&';
	private static final String ESCAPE_ENCODE 		= "&amp&";
	/**
	 * Written for null columns, and read turns it back into an indicated null.
	 */
	private static final String ESCAPE_NULL 		= "&null&";
	private static final String DATATYPE_SEPARATOR 	= ":";

	private String  filename            = null;
	private String  charsetName         = null;
	private RowMetadata rowMetadata      = null;
	/**
	 * 0 means not bound, 1 reading and 2 writing, as checkAndSetMode and reset use it.
	 */
	private int     mode                = 0;
	private BufferedWriter writer       = null;
	private BufferedReader reader = null;
	private boolean eof                 = false;
	private boolean closeAfterWrite     = false;
	
	private SimpleDateFormat dateFormat = null;
	
	public CsvFileTable(String filename, String charsetName) throws Exception
	{
		_CsvFileTable(filename, charsetName);
	}

	public CsvFileTable(String filename) throws Exception
	{
		_CsvFileTable(filename, null);
	}
	
	private void _CsvFileTable(String filename, String charsetName) throws Exception
	{
		this.filename = filename;
		this.charsetName = charsetName;
		
		// Set dateformat to GMT timezone
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.clear();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		dateFormat.setCalendar(cal);
	}

	public void finalize() throws Exception
	{
		this.reset();
	}

	/**
	 * Close all open streams
	 */
	public synchronized void reset() throws Exception
	{
		// Each stream is closed only if it matches the current mode. The metadata and end flag are
		// cleared so that the next read parses the file from the start.
		if (writer != null && mode == 2)
		{
			writer.flush();
			writer.close();
			writer = null;
		}

		if (reader != null && mode == 1)
		{
			reader.close();
			reader = null;
		}
		
		mode  = 0;
		rowMetadata = null;
		eof   = false;
	}

	public synchronized void drop()
	{
		// Only the file is deleted; any open stream stays open, and closing it is left to reset.
		File file = new File(filename);
		file.delete();
	}

	/**
	 * Flush all buffered output
	 */
	public synchronized void flush() throws Exception
	{
		if (writer != null)
			writer.flush();
	}

	/**
	 * Set close after write operation
	 */
	public synchronized void setCloseAfterWrite(boolean closeAfterWrite)
	{
		this.closeAfterWrite = closeAfterWrite;
	}

	/**
	 * Get closeAfterWrite
	 */
	public boolean isCloseAfterWrite()
	{
		return closeAfterWrite;
	}
	
	/**
	 * Set mode (reading or writing). Set the mode to 0 to use the unspecified mode
	 */
	public synchronized void setMode(int mode) throws Exception
	{
		// Switching to a different mode closes the current stream first, while setting the same
		// mode again keeps an open stream in place.
		if (mode != this.mode)
		{
			this.reset();
			this.mode = mode;
		}
	}
	
	/**
	 * Return the mode (reading or write or 0 (unspecifed))
	 */
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Write a list of rows
	 */
	public synchronized void write(RowList rl) throws Exception
	{
		for (int i = 0;rl != null && i < rl.size();i++)
			write(rl.row(i));
	}

	/**
	 * Write a row
	 */
	public synchronized void write(Row r) throws Exception
	{
		// Throws if the instance is currently reading.
		checkAndSetMode(2);
		if (writer == null)
		{
			// Create the file with header and metadata if it does not exist, otherwise append
			File file = new File(filename);
			// Header and metadata are written only when the file is new, using this row's
			// metadata. An existing file is appended to, and its own metadata line is kept as it
			// is.
			if (file.exists() == false)
			{
				writer = newWriter(file, false);
				rowMetadata = r.getMetadata();
				writeHeader();
				writeRowMetadata();
			}
			else
				writer = newWriter(file, true);
		}
		else
		{
			// The check runs only while a writer is already open and rowMetadata was set when this
			// instance created the file. The first write to an existing file, and every write
			// after a close-after-write, go through the branch above and skip it.
			if (rowMetadata != null && rowMetadata.equals(r.getMetadata()) == false)
				throw new Exception("Rowmetadata does not match");
		}
		
		StringBuffer sb = new StringBuffer();

		// Write row with separator.
		// Alphanumeric values are encoded.
		for (int h = 0;h < r.size();h++)
		{
			if (h > 0)
				sb.append(COLUMN_SEPARATOR);

			Column col = r.column(h);
			if (col.isNull() == true || col.isIndicatedNull() == true)
				sb.append(ESCAPE_NULL);
			else
			{
				// Only text values are escaped, and other values go through toString; for example
				// "a;b" is written as "a&sem&b", while 3.5 stays "3.5".
				if (col.isAlfanumeric() == true)
					sb.append(encode(col.toString()));
				else if (col.isTimestamp() == true)
				{
					String s = dateFormat.format(col.toTimestamp());
					sb.append(s);
				}
				else
					sb.append(col.toString());
			}
		}
		sb.append(RECORD_SEPARATOR);
		
		writer.write(sb.toString());
		// With close-after-write the file is reopened in append mode for each row; otherwise each
		// row is still flushed at once.
		if (closeAfterWrite == true)
		{
			writer.close();
			writer = null;
		}
		else
			writer.flush();
	}

	/**
	 * Read next line from file and update RowMetadata
	 * Returns null if no more rows
	 */
	public synchronized Row read() throws Exception
	{
		checkAndSetMode(1);
		if (eof == true)
			return null;
		
		String line = null;
		// The first read opens the file through a BOM-aware reader, skips comment lines, and
		// builds the column metadata from the first non-comment line before reading the first
		// record.
		if (reader == null)
		{
			reader = new BufferedReader(BOMInputStreamReader.newBOMInputStreamReader(filename, charsetName));
			line = readLine();
			if (line != null)
				buildRowMetadata(line);
			line = readRecord();
		}
		else
			line = readRecord();
		
		if (line != null)
		{
			// Parse columns
			String[] col = line.split(COLUMN_SEPARATOR + "");
			Row r = rowMetadata.createRow();
			for (int i = 0;i < col.length;i++)
			{
				Column column = r.column(i);
				if (col[i] != null)
				{
					if (col[i].equals(ESCAPE_NULL))
						column.setIndicatedNull();
					else
					{						
						if (column.isAlfanumeric())
							column.set(decode(col[i]));
						else if (column.isTimestamp())
						{
							// Parsing uses the same GMT "yyyy-MM-dd HH:mm:ss.SSS" format as write,
							// and a value that does not fit it throws.
							long timeInMillis = dateFormat.parse(col[i]).getTime();
							Timestamp t = new Timestamp(timeInMillis);
							column.set(t);
						}
						else
							column.set(col[i]);
					}
				}
			}
			return r;
		}
		else
		{
			// Once the end is reached, read keeps returning null until reset clears the flag and
			// the file is reopened.
			eof = true;
			return null;
		}
	}
	
	private String readLine() throws Exception
	{
		String line = null;
		do 
		{
			line = reader.readLine();
		}
		while (line != null && line.length() > 0 && line.charAt(0) == '#');
		return line;
	}
	
	private String readRecord() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads character by character up to the next '\n' and strips a trailing '\r' below. An
		// empty line returns "", and null is returned only at end of input with nothing read.
		while ((c = reader.read()) != -1 && c != RECORD_SEPARATOR)
			sb.append((char) c);
		if (c == -1 && sb.length() == 0)
			return null;
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r')
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	private BufferedWriter newWriter(File file, boolean append) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file, append);
		// Without a charset name, the platform default encoding is used.
		return new BufferedWriter(charsetName == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charsetName));
	}

	private void buildRowMetadata(String line)
	{
		String[] columns = line.split(COLUMN_SEPARATOR + "");
		rowMetadata = new RowMetadata(0);
		for (int i = 0;i < columns.length;i++)
		{
			// Double quotes are removed anywhere in a header field, and a name without ":type"
			// gets the fixed type index 5.
			columns[i] = StringUtil.replaceAllIgnoreCase(columns[i], "\"", "");
			String[] col = columns[i].split(DATATYPE_SEPARATOR);
			int colTypeIdx = (col.length < 2) ? 5 : ColumnTypes.getTypeIdx(col[1]);
			ColumnMetadata cm = new ColumnMetadata(col[0], colTypeIdx);
			rowMetadata.add(cm);
		}
	}
	
	/**
	 * Writes a free format header to the file
	 */
	private void writeHeader() throws Exception
	{
		// Every header line starts with '#', so readLine skips all of them when the file is read.
		writer.write("#----------------------------------------------\n");
		writer.write("# Application = SpatialMap 3.12.2\n");
		writer.write("# Format      = " + CsvFileTable.FORMAT_VERSION + "\n");
		writer.write("# Timestamp   = " + new Timestamp(System.currentTimeMillis()) + "\n");
		writer.write("#----------------------------------------------\n");
	}
	
	/**
	 * Writes the row metadata to the file
	 */
	private void writeRowMetadata() throws IOException
	{
		// Write row metadata
		for (int i = 0;rowMetadata != null && i < rowMetadata.size();i++)
		{
			if (i > 0)
				writer.write(COLUMN_SEPARATOR);

			ColumnMetadata cm = rowMetadata.column(i);
			String name = cm.getName();
			// The type name comes from ColumnTypes, the same table that buildRowMetadata uses to
			// turn the name back into an index.
			String type = ColumnTypes.getTypeName(cm.getType().getIndex());
			writer.write(name + DATATYPE_SEPARATOR + type);
		}
		writer.write("\n");
	}
	
	/**
	 * Sets the mode if unspecified, otherwise checks that it matches the given mode
	 */
	private void checkAndSetMode(int mode) throws Exception
	{
		// For example, a fresh instance that writes becomes mode 2, and any read after that throws
		// until setMode or reset changes the mode.
		if (this.mode == 0)
			this.mode = mode;
		else if (this.mode != mode)
			throw new Exception("Wrong mode for this operation");
	}
	
	/**
	 * Encode a string
	 */
	private String encode(String s)
	{
		char[] x = s.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i = 0;i < x.length;i++)
		{
			switch (x[i])
			{
			case RECORD_SEPARATOR :
				sb.append(RECORD_SEPARATOR_ENCODE); break;
			case ESCAPE :
				sb.append(ESCAPE_ENCODE); break;
			case COLUMN_SEPARATOR :
				sb.append(COLUMN_SEPARATOR_ENCODE); break;
			default :
				sb.append(x[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Decode a string
	 */
	private String decode(String s)
	{
		if (s != null)
		{
			// One pair of surrounding double quotes is stripped first. Escapes are then matched
			// left to right, so "x&amp&y" becomes "x&y" and any unknown '&' sequence is kept
			// literally.
			s = (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.lastIndexOf("\"")) : s;
			StringBuilder sb = new StringBuilder();
			int i = 0;
			while (i < s.length())
			{
				if (s.startsWith(COLUMN_SEPARATOR_ENCODE, i))
				{
					sb.append(COLUMN_SEPARATOR);
					i += COLUMN_SEPARATOR_ENCODE.length();
				}
				else if (s.startsWith(RECORD_SEPARATOR_ENCODE, i))
				{
					sb.append(RECORD_SEPARATOR);
					i += RECORD_SEPARATOR_ENCODE.length();
				}
				else if (s.startsWith(ESCAPE_ENCODE, i))
				{
					sb.append(ESCAPE);
					i += ESCAPE_ENCODE.length();
				}
				else
				{
					sb.append(s.charAt(i));
					i++;
				}
			}
			return sb.toString();
		}
		return null;
	}	
}
