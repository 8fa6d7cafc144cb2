/*
 * Loads the first sheet of a binary Excel workbook fully into memory and hands it out row by row
 * as Row objects whose values are all strings. The constructor calls reset, which reads the file
 * and builds metadata with one column per cell of the widest row. next then walks the cached rows,
 * starting from the configured start index. Because the whole sheet is read up front, no file
 * stays open between calls and close has nothing to release.
 */
package com.vellatra.cbinfo.datasource.impl.xls;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class XLSIterator implements Iterator
{

	private String filePath = null;
	private Vector<Object[]> sheetRows = null;
	/**
	 * Index of the next cached row to return. reset sets it back to rowStartIndex, so rows before
	 * that index are never returned.
	 */
	private int pos = 0;
	private RowMetadata rowMeta = null;
	private int rowStartIndex = 0;

	public XLSIterator(String filePath, int rowStartIndex) throws Exception
	{
		this.filePath = filePath;
		this.rowStartIndex = rowStartIndex;
		reset();
	}

	//************************************************************************************************************************************************************
	// Iterator implementation
	//************************************************************************************************************************************************************


	public void reset() throws Exception
	{
		sheetRows = null;
		pos = rowStartIndex;
		rowMeta = null;
		int columnCount = 0;
		try
		{
			// For a path that is missing or not a regular file, ReadXlsFile returns null. The size
			// call below then throws, and the catch reports it as a failure to open the document.
			sheetRows = ReadXlsFile(filePath);
			// The widest row sets the column count, and every row is counted, including those
			// skipped by rowStartIndex.
			for (int i=0;i<sheetRows.size();i++) 
				if (sheetRows.get(i).length>columnCount) 
					columnCount = sheetRows.get(i).length;
		
			// one column per cell of the widest row, named col0, col1, ...
			ColumnMetadata[] cmd = new ColumnMetadata[columnCount];
			for (int i=0;i<columnCount;i++) cmd[i] = new ColumnMetadata("col" + String.valueOf(i), 5);
			rowMeta = new RowMetadata("", cmd);
		}	
		catch(Exception e)
		{
			throw new Exception("Could not open XLS document: " + filePath, e);
		}	
	}


	public void close() throws Exception
	{		
	}


	public boolean hasNext() throws Exception
	{
		return sheetRows != null && pos < sheetRows.size();
	}


	public Object next() throws Exception
	{
		// Once the rows are used up this returns null instead of throwing.
		if (!hasNext()) return null;
		Object [] xlsRow = sheetRows.get(pos++);
		Row result = rowMeta.createRow();
		// A row shorter than the widest one fills only its leading columns; the remaining columns
		// stay as createRow made them.
		for (int i=0; i<xlsRow.length; i++)
		{
			result.column(i).set((String) xlsRow[i]);
		}
		return result;
	}


	//************************************************************************************************************************************************************
	// Object Implementation
	//************************************************************************************************************************************************************


	@Override
	protected void finalize() throws Throwable
    {
		close();
    }


	private Vector<Object []> ReadXlsFile(String file) throws Exception
	{
		Vector<Object []> elements = new Vector<Object[]>();
		POIFSFileSystem fs = null;
		FileInputStream fstream  = null;
		try
		{
			File f = new File(file);
			if (!f.exists() || !f.isFile()) return null;
			fstream = new FileInputStream(f);
			fs = new POIFSFileSystem(fstream);
			if (fs == null) throw new Exception("Could not instantiate the POI File system");
			
			HSSFWorkbook wb = new HSSFWorkbook(fs); 
			if (wb == null) throw new Exception("POI workbook is null");
			HSSFSheet sheet = wb.getSheetAt(0);
			if (sheet == null) throw new Exception("Workbook sheet is null");
			HSSFRow row;
			java.util.Iterator rowIter = sheet.rowIterator();
			
			while(rowIter.hasNext()) 
			{
				row = (HSSFRow) rowIter.next();
				// A row's width is its highest cell index plus one. A row with cells only at
				// indexes 0 and 3 gets four slots, and slots 1 and 2 stay null.
				int  count = 0;
				for (java.util.Iterator cellIter = row.cellIterator(); cellIter.hasNext(); )
					count = Math.max(count, ((HSSFCell) cellIter.next()).getCellNum() + 1);
				Object [] args = new Object[count];
				for(short i = 0; i < count; i++)
				{
					HSSFCell cell = row.getCell(i);
					int cType = -1;
					if (cell!=null) cType = cell.getCellType();
					// Absent cells (type -1) match no case and stay null, as do cells of types not
					// listed, such as formulas and errors.
					switch (cType)
					{
						case HSSFCell.CELL_TYPE_STRING:
							args[i] = cell.getStringCellValue().trim();
							break;
						case HSSFCell.CELL_TYPE_NUMERIC:
							// whole numbers are written without a decimal part
							double d = cell.getNumericCellValue();
							// For example, 3.0 becomes "3" while 2.5 becomes "2.5".
							args[i] = ( ( (d % 1) != 0 ) ? String.valueOf(d).trim() : String.valueOf((long) d).trim() );
							break;
						case HSSFCell.CELL_TYPE_BOOLEAN:
							args[i] = String.valueOf(cell.getBooleanCellValue()).trim();
							break;
						case HSSFCell.CELL_TYPE_BLANK:
							args[i] = "";
							break;
					}
				}
				elements.add(args);
			}
		}
		finally
		{
			fs = null;
			// Sits in the finally block, so the stream is closed even when parsing throws.
			if( fstream != null )
			{
				fstream.close();
				fstream = null;
			}
		}
		return elements;
	}
	
}
