/*
 * Streams the rows of the first sheet of an HSSF (.xls) workbook as Row objects. The file is not
 * opened in the constructor; the first hasNext or next call opens it through
 * checkAndcreateSheetRowIter. close and reset drop the stream and all per-read state, so the next
 * access reopens the file and starts again at the top. The first sheet row fixes the column count
 * and the shared RowMetadata, and with a header row it also supplies the column names.
 * useDatatypes decides whether numbers and booleans are returned as Double and Boolean or as
 * trimmed strings.
 */
package com.vellatra.cbinfo.datasource.impl.xls;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class XLSIterator implements Iterator {
	private String filePath=null;
	/**
	 * When true, the first sheet row only supplies column names and is never returned as data.
	 */
	private boolean useHeaderRow=false;
	private boolean useDatatypes=false;
	
	private POIFSFileSystem fs = null;
	private FileInputStream fstream=null;
	/**
	 * Null means the workbook is not open yet; it is created on demand and cleared by close.
	 */
	private java.util.Iterator sheetRowIter=null;
	private int colCount=0;
	/**
	 * Stays true until the first row has been returned, so header parsing and column retyping
	 * happen exactly once per pass.
	 */
	private boolean firstRow=true;
	
	/**
	 * Built from the first row and shared by every row returned in the same pass.
	 */
	private RowMetadata rowMeta=null;
	
	public XLSIterator(String filePath,boolean useHeaderRow,boolean useDatatypes) throws Exception {
		this.filePath=filePath;
		this.useHeaderRow=useHeaderRow;
		this.useDatatypes=useDatatypes;
		// Only resets state, so a missing file is reported on the first hasNext or next call, not
		// here.
		reset();
	}

	public void reset() throws Exception {
		close();
	}

	public void close() throws Exception {
		fs=null;
		// Only the close call is guarded by the if; setting the stream to null always runs.
		if( fstream!=null ) fstream.close();fstream=null;
		sheetRowIter=null;
		colCount=0;
		rowMeta=null;
		firstRow=true;
	}

	public boolean hasNext() throws Exception {
		checkAndcreateSheetRowIter();
		// With a header row, a sheet holding only that row makes this return true while next then
		// returns null.
		return sheetRowIter!=null && sheetRowIter.hasNext();
	}

	public Object next() throws Exception {
		checkAndcreateSheetRowIter();
		return readNextRow();			
	}

	/**
	 * Releases the file stream if the iterator is collected without being closed.
	 */
	protected void finalize() throws Throwable{
		close();
	}
	
	/**
	 * Returns null once the sheet has no more rows.
	 */
	private Row readNextRow() throws Exception {
		checkAndcreateSheetRowIter();
		if( sheetRowIter.hasNext() ) {
			HSSFRow sheetRow=(HSSFRow)sheetRowIter.next();

			// The column count runs to the last cell of the first row, empty cells between included.
			// Cells beyond that count in later rows are ignored, and missing cells give null values.
			if( rowMeta==null && firstRow ) {
				// First time get the column count and maybe the column names
				colCount=Math.max(sheetRow.getLastCellNum(), 0);
				
				// getLastCellNum gives -1 for a row without cells, so the count is clamped to
				// zero. Cells only in A and C give 3, named col0, col1 and col2.
				rowMeta=new RowMetadata(0);
				for(int i=0;i<colCount;i++) {
					String cName="col"+i;
					// A missing header cell keeps its default name colN.
					if( useHeaderRow ) {
						HSSFCell cell=null;
						if( (cell=sheetRow.getCell(i))!=null )
							cName=cell.getRichStringCellValue().toString().trim();
							
					}
					// Every column starts as type index 5; numeric and boolean columns are
					// switched to 2 and 1 from the first data row below.
					ColumnMetadata cm=new ColumnMetadata(cName, 5);
					rowMeta.add(cm);
				}
				if( useHeaderRow ) {
					// Consumes the header row so that the first returned row is data.
					if( !sheetRowIter.hasNext() ) return null; // no data
					sheetRow=(HSSFRow)sheetRowIter.next();
				}
			}
			
			Object[] sheetCols=new Object[colCount];
			for( int i=0;i<colCount;i++ ) {
				HSSFCell cell=sheetRow.getCell(i);
				// A missing cell keeps -1 and matches no case, so its value stays null.
				int cType=-1;
				if( cell!=null )
					cType=cell.getCellType();
				switch (cType) {
		        case HSSFCell.CELL_TYPE_NUMERIC:
		        	double d=cell.getNumericCellValue();
		        	if( useDatatypes ) 
		        		sheetCols[i]=new Double(d);
		        	else
		        		sheetCols[i]=d%1.0!=0?String.valueOf(d).trim():String.valueOf((long)d).trim();
		        	// Types are taken from the first data row only, and only with both a header
		        	// row and datatypes. Without a header row, numeric columns keep type index 5
		        	// even though they hold Double values.
		        	if( useHeaderRow && useDatatypes && firstRow ) {
						ColumnMetadata cm=new ColumnMetadata(rowMeta.column(i).getName(), 2);
						rowMeta.set(i, cm);
					}
		        		
		            break;
		        case HSSFCell.CELL_TYPE_STRING:
		            sheetCols[i]=cell.getRichStringCellValue().toString().trim();
		            break;
		        case HSSFCell.CELL_TYPE_BOOLEAN:
		        	if( useDatatypes )
		        		sheetCols[i]=new Boolean(cell.getBooleanCellValue());
		        	else
		        		sheetCols[i]=String.valueOf(cell.getBooleanCellValue()).trim();
		        	if( useHeaderRow && useDatatypes && firstRow ) {
						ColumnMetadata cm=new ColumnMetadata(rowMeta.column(i).getName(), 1);
						rowMeta.set(i, cm);
					}
		            break;
		        // Formula cells are left null.
		        case HSSFCell.CELL_TYPE_FORMULA:
		            break;
		        case HSSFCell.CELL_TYPE_BLANK:
		            sheetCols[i]="";
		            break;
					}
			}
			
			// The row is created after any retyping, so even the first data row carries the final
			// column types.
			Row r=rowMeta.createRow();
			for( int i=0;i<sheetCols.length;i++ )
				r.column(i).setObject( sheetCols[i] );
			firstRow=false;
			return r;
		}
		else
			return null;
	}
	
	/**
	 * Opens the file, builds the POI file system and workbook, and takes the sheet at index 0. It
	 * throws when the path is missing or is not a regular file, and it closes any previous stream
	 * before opening a new one.
	 */
	private void checkAndcreateSheetRowIter() throws FileNotFoundException, IOException, Exception {
		if( sheetRowIter==null ) {
			File file = new File(filePath);

			if( !file.exists() || !file.isFile() )
				throw new Exception("File '"+filePath+"' does not exist");

			if( fstream!=null ) fstream.close();
			fstream=new FileInputStream(file);
			
			// create the POI file system from the input stream
			fs = new POIFSFileSystem(fstream);
			if( fs==null )
			  throw new Exception("Could not instantiate the POI File system");

			// create a new workbook
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			if( wb==null )
				throw new Exception("POI workbook is null");
			
			//Get first sheet from the workbook
			HSSFSheet sheet = wb.getSheetAt(0);
			if( sheet==null )
				throw new Exception("Workbook sheet is null");

			sheetRowIter=sheet.rowIterator();
		}
		
	}
}
