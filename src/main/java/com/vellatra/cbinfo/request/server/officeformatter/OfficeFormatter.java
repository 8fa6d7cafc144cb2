package com.vellatra.cbinfo.request.server.officeformatter;

import com.vellatra.cbinfo.util.XMLTools2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an XLSX workbook from an XML spec. Each sheet element may hold a list (column headers
 * plus rows), one image, and any number of text cells. Sheets already present in a template are
 * reused; others are created.
 */
public class OfficeFormatter {

    private static final String SHEET  = "//sheet";
private static final String NAME = "name";
private static final String COLUMNS = "columns";
private static final String LIST = "list";
private static final String ROWS = "rows";
private static final String IMAGE = "image";
private static final String WIDTH = "width";
private static final String HEIGHT = "height";
private static final String IMGFILE = "imgfile";
private static final String TEXT = "text";
private static final String CELLX = "cellx";
private static final String CELLY = "celly";
private static final String STRING = "string";
private static final String CAPTION = "caption";
private static final String TYPE = "type";
private static final String COLUMN = "column";
private static final String CELL = "cell";
private static final String ROW = "row";

    public static XSSFWorkbook getWorkBook(Document wbSpec) throws Exception
{
    // No template file
    // First creating the Workbook
XSSFWorkbook wbTemplate=createWorkBook(null);
    // Now fill in the workbook
    XSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
    return workBook;
}

    /**
     * The template workbook is filled in place, and the same object is returned.
     */
    public static XSSFWorkbook getWorkBook(Document wbSpec,XSSFWorkbook wbTemplate) throws Exception
{
    // Now fill in the workbook
    XSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
    return workBook;
}

    public static XSSFWorkbook getWorkBook(Document wbSpec,String wbTemplateFile) throws Exception
{
    // First creating the Workbook
    XSSFWorkbook wbTemplate=createWorkBook(wbTemplateFile);
    // Now fill in the workbook
    XSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
    return workBook;
}

    public static void writeWorkBook(Document wbSpec,OutputStream os) throws Exception
{
    // No template file
    XSSFWorkbook wbTemplate=createWorkBook(null);
    XSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
    workBook.write(os);
}

    public static void writeWorkBook(Document wbSpec,XSSFWorkbook wbTemplate, OutputStream os) throws Exception
{
    // Now fill in the workbook
    XSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
    workBook.write(os);
}

    public static void writeWorkBook(Document wbSpec,String wbTemplateFile, OutputStream os) throws Exception
{
    // First creating the Workbook
    XSSFWorkbook wbTemplate=createWorkBook(wbTemplateFile);
    // Now fill in the workbook
    XSSFWorkbook workBook=fillWorkBook(wbTemplate,wbSpec);
    workBook.write(os);
}

/**
 * A null file name gives an empty workbook; otherwise the workbook is read from the template file.
 */
private static XSSFWorkbook createWorkBook(String wbTemplateFile) throws IOException
{
    XSSFWorkbook workBook;
    if (wbTemplateFile==null)
{
    // No template file
    workBook=new XSSFWorkbook();
}
        else
{
    // Template file. Creating the workbook from the file
    FileInputStream FISWb=null;
    FISWb = new FileInputStream(wbTemplateFile);
    try {
        workBook = new XSSFWorkbook(FISWb);
    } finally {
        FISWb.close();
    }
}
        return workBook;
}

    /**
* This is where the actual work is carried out
*/
private static XSSFWorkbook fillWorkBook(XSSFWorkbook wbTemplate,Document wbSpec) throws Exception
{
    XSSFWorkbook workBook=wbTemplate;

    // Running through the sheets of the workbook Spec
    NodeList wbSpecSheetNodes=XMLTools2.getNodeList(wbSpec, SHEET);
    // Sheets are filled in document order. A spec with no sheet elements returns the template
    // unchanged.
    for(int i=0;i<wbSpecSheetNodes.getLength();i++)
{
    fillSheet(workBook,wbSpecSheetNodes.item(i));
}
        return workBook;
}

private static void fillSheet(XSSFWorkbook workBook,Node sheetNode) throws Exception
{
    int cellX=0;
    int cellY=0;

        // Getting or creating the sheet
        String sheetName=XMLTools2.getAttribute(sheetNode, NAME);
    XSSFSheet sheet=workBook.getSheet(sheetName);

        // unless the sheet exists (included in the template) , create with given name
        if (sheet==null) {
        sheet=workBook.createSheet(sheetName);
}

        // Processing list
        Node listNode=XMLTools2.getNode(sheetNode, LIST);
    if (listNode!=null)
{
    // First creating the columns
    Node columnsNode=XMLTools2.getNode(listNode, COLUMNS);
    // Without a columns element the whole list is skipped, rows included, because row cell types
    // come from the columns.
    if (columnsNode!=null)
{
    // cellx and celly default to 0 when missing or not integers. Headers go on row celly, and data
    // rows start one row below.
    cellX=0;cellY=0;
    try {
    cellX=Integer.parseInt(XMLTools2.getAttribute(listNode, CELLX));
}
        catch(Exception e){}
    try {
    cellY=Integer.parseInt(XMLTools2.getAttribute(listNode, CELLY));
}
        catch(Exception e){}
    // Creating columns
    // Returns an array of the types of the columns
    int[] wbColumnTypes=createColumns(sheet,columnsNode, cellX, cellY);
    // Creating rows
    Node rowsNode=XMLTools2.getNode(listNode, ROWS);
    if (rowsNode!=null)
{
    createRows(sheet,rowsNode, cellX, cellY,wbColumnTypes);
}
    }
}

        // Processing image
        Node imgNode=XMLTools2.getNode(sheetNode, IMAGE);
    if (imgNode!=null)
{
    cellX=0;
    cellY=0;
    // The image spans width by height cells from (cellx, celly), each size defaulting to 1. For
    // example, cellx 2, celly 3, width 4 and height 2 anchor it from column 2, row 3 to column 6,
    // row 5.
    int width=1;
    int height=1;
    try {
    cellX=Integer.parseInt(XMLTools2.getAttribute(imgNode, CELLX));
}
        catch(Exception e){}
    try {
    cellY=Integer.parseInt(XMLTools2.getAttribute(imgNode, CELLY));
}
        catch(Exception e){}
    try {
    width=Integer.parseInt(XMLTools2.getAttribute(imgNode, WIDTH));
}
        catch(Exception e){}
    try {
    height=Integer.parseInt(XMLTools2.getAttribute(imgNode, HEIGHT));
}
        catch(Exception e){}
    String imgFileName=XMLTools2.getAttribute(imgNode, IMGFILE);

    File f = new File(imgFileName);
    byte[] pictureData =  getBytesFromFile(f);
    // The image bytes are always registered as PNG, whatever the file holds.
    int picIndex = workBook.addPicture(pictureData, XSSFWorkbook.PICTURE_TYPE_PNG);
    // Create the drawing patriarch.  This is the top level container for all shapes.
    XSSFDrawing patriarch = sheet.createDrawingPatriarch();
    // Create a client anchor.  Set top-left and bottom-right
    // anchors of each picture.
    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0,(short) cellX, cellY, (short)(cellX+width), cellY+height);

    // So the determined dimensions do not depend of the position and size of the new shape
    anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);

    // Create the picture
    patriarch.createPicture(anchor, picIndex);
}

        // processing Texts
        NodeList nlTexts=XMLTools2.getNodeList(sheetNode, TEXT);
    for(int i=0;i<nlTexts.getLength();i++)
{
    // Each text element writes into the cell at (cellx, celly), reusing an existing row and cell.
    // A later text at the same position overwrites an earlier one.
    cellX=0;
    cellY=0;
    try {
    cellX=Integer.parseInt(XMLTools2.getAttribute(nlTexts.item(i), CELLX));
}
        catch(Exception e){}
    try {
    cellY=Integer.parseInt(XMLTools2.getAttribute(nlTexts.item(i), CELLY));
}
        catch(Exception e){}

    // getting the row in which the cell is
    XSSFRow row=getSheetRow(sheet, cellY);
    // getting and creating the cell
    XSSFCell textCell=getRowCell(row, cellX);

    // Setting type and value
    textCell.setCellType(XSSFCell.CELL_TYPE_STRING);
    String s=XMLTools2.getNodeValue(nlTexts.item(i));
    if (s!=null) s="";
    textCell.setCellValue(XMLTools2.getNodeValue(nlTexts.item(i),"."));
}
}

    /**
     * Reads the whole file into one array sized from File.length(). A short read throws
     * IOException.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {

        // Get the size of the file
        long length = file.length();
 
        // You cannot create an array using a long type.
        // It needs to be an int type.
 
        byte[] bytes = new byte[(int)length];
 
        int offset = 0;
        int numRead = 0;
 
        // read may return fewer bytes than requested, so this loops until the array is full or the
        // stream ends with -1.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
 
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
 
        return bytes;
        } finally {
            // Close the input stream
            is.close();
        }
    }

/**
 * Returns the existing row or creates it. Any exception from getRow is swallowed and also leads to
 * creating the row.
 */
private static XSSFRow getSheetRow(XSSFSheet sheet,int cellY)
    {
        XSSFRow row=null;
        try { row=sheet.getRow(cellY); }
        catch(Exception e) {}
        if (row==null) row=sheet.createRow(cellY);
        return row;
    }

    /**
     * Same rule for cells: an existing cell is reused, otherwise one is created.
     */
    private static XSSFCell getRowCell(XSSFRow row,int cellX)
    {
        XSSFCell cell=null;
        try {cell=row.getCell((short)cellX); }
        catch(Exception e) {}
        if (cell==null) cell=row.createCell((short)cellX);
        return cell;
    }

/**
 * Data row i goes to sheet row celly+1+i, and cell j goes to column cellx+j. For example, celly 0
 * puts the first row at sheet row 1, just under the headers.
 */
private static void createRows(XSSFSheet sheet,Node rowsNode, int cellX, int cellY,int[] wbColumnTypes) throws Exception
{
    NodeList nlRows=XMLTools2.getNodeList(rowsNode, ROW);
    for(int i=0;i<nlRows.getLength();i++)
{
    // Running through cells to create row with cells
    NodeList nlCells=XMLTools2.getNodeList(nlRows.item(i), CELL);
    // A row with no cell elements creates no sheet row but still uses up its row index.
    if ((nlCells!=null)&&(nlCells.getLength()>0))
{
    XSSFRow row=getSheetRow(sheet, i+cellY+1);

    for(int j=0;j<nlCells.getLength();j++)
{
    XSSFCell cell=getRowCell(row, j+cellX);

    String value=XMLTools2.getNodeValue(nlCells.item(j));
    // A null value leaves the cell empty. Only cells with a value beyond the defined columns
    // throw.
    if (value!=null)
{
    // If the value is null, the cell is just left empty
    // Checking that the column has a type, else, panic!
    if (j>=wbColumnTypes.length) throw new Exception("No column defined for cell row="+i+" col="+j);
    
    // Then checking the type of column and writing in the cell accordingly
    // STRING?
    if (wbColumnTypes[j]==XSSFCell.CELL_TYPE_STRING)
    {
        // Setting type and value
	cell.setCellType(XSSFCell.CELL_TYPE_STRING);
	cell.setCellValue(value);
    }

    // NUMERIC?
    if (wbColumnTypes[j]==XSSFCell.CELL_TYPE_NUMERIC)
    {
        // Setting type and value; a value that is no number stays text
	try {
	    double d=Double.parseDouble(value);
	    cell.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
	    cell.setCellValue(d);
	} catch (NumberFormatException e) {
	    cell.setCellType(XSSFCell.CELL_TYPE_STRING);
	    cell.setCellValue(value);
	}
    }

    // DATE?
    if (wbColumnTypes[j]==2)
    {
        // Setting type and value
	cell.setCellValue(value); // only string
    }
}
}
}
}
}

/**
 * Writes the header captions on row celly from column cellx, using empty text for a missing
 * caption. Returns one type code per column in column order: string for a missing, "string" or
 * unknown type, numeric for "numeric", and 2 for "date".
 */
private static int[] createColumns(XSSFSheet sheet,Node columnsNode, int cellX, int cellY) throws Exception
    {
        XSSFCell cell=null;

        // Getting the first row and checking if it is null
        XSSFRow row=getSheetRow(sheet, cellY);

        // Adding the column headers names and types
        NodeList nlColumns=XMLTools2.getNodeList(columnsNode, COLUMN);
        int wbColumnTypes[]=new int[nlColumns.getLength()];

        for(int i=0;i<nlColumns.getLength();i++){
            cell=getRowCell(row, i+cellX);
            // Reading the column
            Node n=nlColumns.item(i);
            String type=XMLTools2.getAttribute(n, TYPE);
            String caption=XMLTools2.getAttribute(n, CAPTION);
            if (caption==null) caption="";
            // Writing the column header
            cell.setCellValue(caption);
            // Type column?
            if ((type==null)||(type.equals(STRING))) wbColumnTypes[i]=XSSFCell.CELL_TYPE_STRING;
            else
            {
                if (type.equals("numeric")) wbColumnTypes[i]=XSSFCell.CELL_TYPE_NUMERIC;
                else
                {
                    if (type.equals("date")) wbColumnTypes[i]=2;
                    else wbColumnTypes[i]=XSSFCell.CELL_TYPE_STRING; // Default
                }
            }

        }

        return wbColumnTypes;
}
}
