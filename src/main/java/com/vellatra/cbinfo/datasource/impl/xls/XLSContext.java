/*
 * Holds the per-call settings of an Excel read: which file to open and how many leading rows to
 * skip. One constructor reads them from the filename and row-start-index elements of an XML node.
 * The other reads them from columns of the same names in an input PCollection. The read command
 * uses getFilename and getRowStartIndex when it builds its iterator.
 */
package com.vellatra.cbinfo.datasource.impl.xls;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

public class XLSContext extends StandardDatasourceContext
{

	private String fileName      = null;
	/**
	 * Zero means reading starts at the first row the sheet returns.
	 */
	private int    rowStartIndex = 0;


	//************************************************************************************************************************************************************
	// Constructors
	//************************************************************************************************************************************************************


	public XLSContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		super(xmlConfig, endpoint);
		fileName = XMLTools2.getNodeValue(xmlConfig, "filename");
		String rowIndex = XMLTools2.getNodeValue(xmlConfig, "row-start-index");
		if (!rowIndex.equals(""))
		{
			try
			{
				// Negative values are clamped to zero, so "-2" gives 0 and "3" gives 3. Text that
				// is not a number throws below.
				rowStartIndex = (Integer.valueOf(rowIndex).intValue() > 0) ? Integer.valueOf(rowIndex).intValue() : 0;
			}
			catch (NumberFormatException ne)
			{
				throw new Exception("Error parsing row-start-index", ne);
			}
		}
	}


	public XLSContext(String datasource, Endpoint endpoint, PCollection inputParams) throws Exception
	{
		super(datasource, endpoint);
		// A column that is absent leaves its default in place: a null file name or a start index
		// of zero.
		Row inputRow = inputParams.toRow();
		if (inputRow.columnExists("filename")) fileName = inputRow.column("filename").toString();
		if (inputRow.columnExists("row-start-index"))
		{
			try
			{
				// This value is used as converted, without the clamping to zero that the XML
				// constructor applies.
				rowStartIndex = inputRow.column("row-start-index").toInt();
			}
			catch (NumberFormatException ne)
			{
				throw new Exception("Error parsing inputparameter row-start-index", ne);
			}
		}

	}


	//************************************************************************************************************************************************************
	// Public Methods
	//************************************************************************************************************************************************************


	public String getFilename()
	{
		return fileName;
	}


	public int getRowStartIndex()
	{
		return rowStartIndex;
	}
}
