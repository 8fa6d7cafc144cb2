/*
 * Builds an Excel workbook in the legacy binary format through Apache POI from an XML spec
 * document. It fills either a fresh workbook or a template that is loaded from a file or passed
 * in. The public getWorkBook and writeWorkBook overloads go through createWorkBook and then
 * fillWorkBook, which runs fillSheet for each sheet node. fillSheet writes, in this order, a list,
 * an optional picture and free text cells, so later parts can overwrite cells written earlier. The
 * list is a header row from createColumns, then data rows from createRows that are typed by the
 * header's column types. getSheetRow and getRowCell reuse rows and cells that exist and create the
 * missing ones.
 */
package com.vellatra.cbinfo.request.server.officeformatter;

import com.vellatra.cbinfo.util.XMLTools2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OfficeFormatter {
	/**
	 * Element and attribute names read from the spec; SHEET is a path expression handed to
	 * XMLTools2, while the others are child element or attribute names.
	 */
	private static final String SHEET="//sheet";
	private static final String NAME="name";
	private static final String COLUMNS="columns";
	private static final String LIST="list";
	private static final String ROWS="rows";
	private static final String IMAGE="image";
	private static final String WIDTH="width";
	private static final String HEIGHT="height";
	private static final String IMGFILE="imgfile";
	private static final String TEXT="text";
	private static final String CELLX="cellx";
	private static final String CELLY="celly";
	private static final String STRING="string";
	private static final String CAPTION="caption";
	private static final String TYPE="type";
	private static final String COLUMN="column";
	private static final String CELL="cell";
	private static final String ROW="row";

	public OfficeFormatter() {
		
	}
	
	public static HSSFWorkbook getWorkBook(Document wbSpec) throws Exception {
		HSSFWorkbook wbTemplate=createWorkBook(null);
		HSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
		return workBook;
	}
	
	/**
	 * The passed template is filled in place and returned, so the caller's own workbook object is
	 * the one changed.
	 */
	public static HSSFWorkbook getWorkBook(Document wbSpec, HSSFWorkbook wbTemplate) throws Exception {
		HSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
		return workBook;
	}

	public static HSSFWorkbook getWorkBook(Document wbSpec, String wbTemplateFile) throws Exception {
		HSSFWorkbook wbTemplate=createWorkBook(wbTemplateFile);
		HSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
		return workBook;
	}

	/**
	 * Same as getWorkBook without a template, then serialises the result to os; this method does
	 * not close os itself.
	 */
	public static void writeWorkBook(Document wbSpec,OutputStream os) throws Exception {
		HSSFWorkbook wbTemplate=createWorkBook(null);
		HSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
		workBook.write(os);
	}

	public static void writeWorkBook(Document wbSpec, HSSFWorkbook wbTemplate, OutputStream os) throws Exception {
		HSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
		workBook.write(os);
	}

	public static void writeWorkBook(Document wbSpec, String wbTemplateFile, OutputStream os) throws Exception {
		HSSFWorkbook wbTemplate=createWorkBook(wbTemplateFile);
		HSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
		workBook.write(os);
	}

	/**
	 * A null path yields an empty workbook with no sheets; otherwise the file is parsed and its
	 * stream is closed in finally, even when parsing fails.
	 */
	private static HSSFWorkbook createWorkBook(String wbTemplateFile) throws IOException {
		HSSFWorkbook workBook;
		if (wbTemplateFile==null) {
			workBook=new HSSFWorkbook();
		} else {
			FileInputStream FISWb=new FileInputStream(wbTemplateFile);
			try {
				workBook=new HSSFWorkbook(FISWb);
			} finally {
				FISWb.close();
			}
		}
		return workBook;
	}
	
	private static HSSFWorkbook fillWorkBook(HSSFWorkbook wbTemplate,Document wbSpec) throws Exception {
		HSSFWorkbook workBook=wbTemplate;
		// Each sheet node is filled in document order; with an empty list the workbook is returned
		// unchanged.
		NodeList wbSpecSheetNodes=XMLTools2.getNodeList(wbSpec,SHEET);
		for (int i=0;i<wbSpecSheetNodes.getLength();i++) {
			fillSheet(workBook,wbSpecSheetNodes.item(i));
		}
		return workBook;
	}

	private static void fillSheet(HSSFWorkbook workBook, Node sheetNode) throws Exception {
		int cellX=0;
		int cellY=0;
		String sheetName=XMLTools2.getAttribute(sheetNode,NAME);
		// A sheet with the same name in the template is reused, so its existing content and
		// formatting stay; otherwise a new sheet is appended.
		HSSFSheet sheet=workBook.getSheet(sheetName);
		if (sheet==null)
			sheet=workBook.createSheet(sheetName);
		//--------------------- Lists (Columns and Rows) ----------------------------
		int[] wbColumnTypes;
		Node listNode=XMLTools2.getNode(sheetNode,LIST);
		// Both a list and a columns node are needed; without columns no rows are written either,
		// since the row types come from createColumns.
		if (listNode!=null) {
			Node columnsNode=XMLTools2.getNode(listNode,COLUMNS);
			if (columnsNode!=null) {
				cellX=0;
				cellY=0;
				// A missing or non-numeric cellx or celly leaves the position at 0, because the
				// parse exception is swallowed.
				try{cellX=Integer.parseInt(XMLTools2.getAttribute(listNode,CELLX));} catch(Exception e){}
				try{cellY=Integer.parseInt(XMLTools2.getAttribute(listNode,CELLY));} catch(Exception e){}
				wbColumnTypes=createColumns(sheet,columnsNode,cellX,cellY);
				Node rowsNode=XMLTools2.getNode(listNode,ROWS);
				if (rowsNode!=null) {
					createRows(sheet,rowsNode,cellX,cellY,wbColumnTypes);
				}
			}
		}
		//--------------------- Image ----------------------------
		Node imgNode=XMLTools2.getNode(sheetNode,IMAGE);
		if (imgNode!=null) {
			cellX=0;
			cellY=0;
			int width=1;
			int height=1;
			try{cellX=Integer.parseInt(XMLTools2.getAttribute(imgNode,CELLX));} catch(Exception e){}
			try{cellY=Integer.parseInt(XMLTools2.getAttribute(imgNode,CELLY));} catch(Exception e){}
			// Width and height default to one cell each when they are absent or unparsable.
			try{width=Integer.parseInt(XMLTools2.getAttribute(imgNode,WIDTH));} catch(Exception e){}
			try{height=Integer.parseInt(XMLTools2.getAttribute(imgNode,HEIGHT));} catch(Exception e){}
			String imgFileName=XMLTools2.getAttribute(imgNode,IMGFILE);
			File f=new File(imgFileName);
            byte[] pictureData=getBytesFromFile(f);
            // The bytes are always registered as a PNG picture, whatever the file holds.
            int picIndex=workBook.addPicture(pictureData, HSSFWorkbook.PICTURE_TYPE_PNG);
            HSSFPatriarch  patriarch = sheet.createDrawingPatriarch();
            HSSFClientAnchor anchor;
            // The anchor runs from the top-left corner of (cellX, cellY) to the top-left corner of
            // (cellX+width, cellY+height); e.g. cellx=1, celly=2, width=3, height=4 covers columns
            // 1 to 3 and rows 2 to 5.
            anchor = new HSSFClientAnchor(0, 0, 0, 0, (short)cellX, cellY,(short) (cellX+width), cellY+height); 
            anchor.setAnchorType(2);
            patriarch.createPicture(anchor, picIndex); 
		}
		//--------------------- Texts ----------------------------
		NodeList nlTexts=XMLTools2.getNodeList(sheetNode,TEXT);
		// Texts are written last, so a text at the same position as a list cell replaces that
		// cell's value.
		for (int i=0;i<nlTexts.getLength();i++) {
			cellX=0;
			cellY=0;
			try{cellX=Integer.parseInt(XMLTools2.getAttribute(nlTexts.item(i),CELLX));} catch(Exception e){}
			try{cellY=Integer.parseInt(XMLTools2.getAttribute(nlTexts.item(i),CELLY));} catch(Exception e){}
			HSSFRow row=getSheetRow(sheet,cellY);
			HSSFCell textCell=getRowCell(row,cellX);
			// The cell is forced to string type before its value is set, even when a template cell
			// with another type is reused.
			textCell.setCellType(HSSFCell.CELL_TYPE_STRING);
			String s=XMLTools2.getNodeValue(nlTexts.item(i));
			if (s!=null)
				s="";
            // The value comes from XMLTools2.getNodeValue with the "." path, which is evaluated
            // against the text node itself.
            textCell.setCellValue(XMLTools2.getNodeValue(nlTexts.item(i),"."));

		}
	}

    /**
     * Reads the whole file into an array sized from File.length. The loop is needed because read
     * may return fewer bytes than asked for, and it stops once the array is full or read returns
     * -1 at end of stream.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            long length = file.length();
            byte[] bytes = new byte[(int)length];
            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
            // If the stream ends before the expected length, e.g. when a file shrinks while being
            // read, an IOException naming the file is raised.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }
            return bytes;
        } finally {
            is.close();
        }
    }
	
	private static HSSFRow getSheetRow(HSSFSheet sheet, int cellY) {
		HSSFRow row=null;
		// Any exception from getRow is swallowed, so the row is simply created instead.
		try {row=sheet.getRow(cellY);} catch (Exception e) {}
		if (row==null) {
			row=sheet.createRow(cellY);
		}
		return row;
	}

	private static HSSFCell getRowCell(HSSFRow row, int cellX) {
		HSSFCell cell=null;
		// Column indexes are cast to short, as this POI API takes short column numbers; a failed
		// lookup falls through to createCell.
		try {cell=row.getCell((short) cellX);} catch (Exception e) {}
		if (cell==null) {
			cell=row.createCell((short) cellX);
		}
		return cell;
	}

	/**
	 * Row node i goes to sheet row cellY+1+i, one below the header, and its cell j goes to column
	 * cellX+j; with cellx=2 and celly=3 the first data cell lands in row 4, column 2.
	 */
	private static void createRows(HSSFSheet sheet, Node rowsNode,int cellX, int cellY, int[] wbColumnTypes) throws Exception {
		NodeList nlRows=XMLTools2.getNodeList(rowsNode,ROW);
		for (int i=0;i<nlRows.getLength();i++) {
			NodeList nlCells=XMLTools2.getNodeList(nlRows.item(i),CELL);
			// A row node without cells is skipped but still uses up its index, which leaves an
			// empty sheet row.
			if (nlCells!=null && nlCells.getLength()>0) {
				HSSFRow row=getSheetRow(sheet,i+cellY+1);
				for (int j=0;j<nlCells.getLength();j++) {
					HSSFCell cell=getRowCell(row,j+cellX);
					String value=XMLTools2.getNodeValue(nlCells.item(j));
					if (value!=null) {
						// Only cells with a value are checked against the column count, so an
						// extra empty cell passes but an extra filled one aborts the whole fill.
						if (j>=wbColumnTypes.length)
							throw new Exception("No colunm defined for cell row="+i+" col="+j);
						if (wbColumnTypes[j]==HSSFCell.CELL_TYPE_STRING) {
				        	cell.setCellType(HSSFCell.CELL_TYPE_STRING);
							cell.setCellValue(value);
						}
						// Numeric columns store parsed doubles; a value that fails to parse, e.g.
						// "n/a", is stored as a string cell instead of failing.
						if (wbColumnTypes[j]==HSSFCell.CELL_TYPE_NUMERIC) {
							try {
								double d=Double.parseDouble(value);
					        	cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
								cell.setCellValue(d);
							} catch (NumberFormatException e) {
					        	cell.setCellType(HSSFCell.CELL_TYPE_STRING);
								cell.setCellValue(value);
							}
						}
						// Date columns carry the formula code from createColumns; here the text is
						// set as a string value and the cell type is left unchanged.
						if (wbColumnTypes[j]==HSSFCell.CELL_TYPE_FORMULA) {
							cell.setCellValue(value);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the header captions into row cellY from column cellX onward. It returns one type code
	 * per column, indexed by position relative to cellX, which createRows uses to type the data
	 * cells.
	 */
	private static int[] createColumns(HSSFSheet sheet, Node columnsNode,int cellX, int cellY) throws Exception {
		HSSFCell cell=null;
		HSSFRow row=getSheetRow(sheet,cellY);
		NodeList nlColumns=XMLTools2.getNodeList(columnsNode,COLUMN);
    	int[] wbColumnTypes=new int[nlColumns.getLength()];
		for (int i=0;i<nlColumns.getLength();i++) {
			cell=getRowCell(row,i+cellX);
			Node n=nlColumns.item(i);
			String type=XMLTools2.getAttribute(n,TYPE);
			String caption=XMLTools2.getAttribute(n,CAPTION);
			// A missing caption gives an empty header cell rather than a null value.
			if (caption==null)
				caption="";
			cell.setCellValue(caption);
			// A missing or unrecognised type attribute falls back to string; "numeric" and "date"
			// are the other recognised values.
			if (type==null || type.equals(STRING))
	            wbColumnTypes[i]=HSSFCell.CELL_TYPE_STRING;
			else if (type.equals("numeric"))
	            wbColumnTypes[i]=HSSFCell.CELL_TYPE_NUMERIC;
			else if (type.equals("date"))
	            wbColumnTypes[i]=HSSFCell.CELL_TYPE_FORMULA;
			else	
	            wbColumnTypes[i]=HSSFCell.CELL_TYPE_STRING;
		}
		return wbColumnTypes;
	}
}
