/*
 * Writes rows as a semicolon-separated text file with a header line built from the first row's
 * column names. One constructor reads a datasource command with an input row into
 * destDir/<name>.csv. The other writes a given RowList to destFilename, which is stored in
 * destDir. convert picks the path by whether a datasource was given. Both paths share writeRow,
 * which reprojects the geometry column when a transformer exists and counts rows in rowCount.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.transformation.EPSGTransformer;
import com.vellatra.cbinfo.transformation.Transformer;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DatasourceToTextfileConverter {
	private Row input = null;
	
	private Datasource ds = null;
	
	private RowList rowList = null;
	
	private String destDir = null;
	
	private Transformer transformer = null;
	
	private int maxRows = 0;
	
	private boolean maxRowsExeeded = false;
	
	private int rowCount = 0;
	
	public DatasourceToTextfileConverter(Row inputRow, Datasource ds, String destDir, String sourceCoord, String destCord, String projExe, String projLib, int maxRows) throws Exception {
		super();
		
		this.maxRows = maxRows;
		this.input = inputRow;
		this.ds = ds;
		this.destDir = destDir;
				
		if (sourceCoord != null && destCord != null && !sourceCoord.equals("") && !destCord.equals("") && !sourceCoord.equalsIgnoreCase(destCord)) {
			this.transformer = new EPSGTransformer(sourceCoord,destCord,projExe,projLib);
		}
	}

	public DatasourceToTextfileConverter(RowList rowList, String destFilename, String sourceCoord, String destCord, String projExe, String projLib, int maxRows) throws Exception {
		super();
		
		this.maxRows = maxRows;
		this.rowList = rowList;
		this.destDir = destFilename;
				
		if (sourceCoord != null && destCord != null && !sourceCoord.equals("") && !destCord.equals("") && !sourceCoord.equalsIgnoreCase(destCord)) {
			this.transformer = new EPSGTransformer(sourceCoord,destCord,projExe,projLib);
		}
	}

	
	public File convert() throws Exception {
		if (this.ds != null) return convertFromDatasource();
		else return convertFromRowList();
	}
	
	public File convertFromDatasource() throws Exception {
		Command command = null;
		// A null min_x_wc in the input selects the "read" command, otherwise "read-spatial";
		// either way the iterator is used as a SpatialIterator.
		if (this.input.column("min_x_wc").isNull()) {
			command = this.ds.getCommand("read");
		}
		else {
			command = this.ds.getCommand("read-spatial");
		}
		
		SpatialIterator iter = null;
		File csvFile = null;
		BufferedWriter bw = null;
		
		if (command != null) {
			Connection con = null;

			try {
				con = this.ds.getEndpoint().createConnection();
				Object context = this.ds.getContext();
				iter = (SpatialIterator)con.createIterator(command, context, input);
				String geoColumn = iter.getGeoColumn();
				csvFile = new File(new File(destDir),ds.getName()+".csv");
				if (csvFile.exists()) {
					csvFile.delete();
				}
				csvFile.createNewFile();
				bw = new BufferedWriter(new FileWriter(csvFile.getAbsolutePath()));
				this.rowCount = 0;
				this.buildCSV(bw,iter,geoColumn);
				// rowCount is reset before each build, so it counts only the rows of this call.
				this.maxRowsExeeded = (rowCount >= this.maxRows) && iter.hasNext();
			}
			finally {
				if (bw != null) {
					bw.close();
					bw = null;
				}
				if (iter != null) {
					iter.close();
					iter = null;
				}
				if (con != null) {
					con.close();
					con = null;
				}
			}
			
		}
		// Returns null without creating a file when the chosen command is missing.
		return csvFile;
	}

	public File convertFromRowList() throws Exception {
		File csvFile = null;
		BufferedWriter bw = null;
		
		try {
			// In this path destDir holds the full file name, and the column named shape_wkt is
			// taken as geometry.
			String geoColumn = "shape_wkt";
			csvFile = new File(this.destDir);
			if (csvFile.exists()) {
				csvFile.delete();
			}
			csvFile.createNewFile();
			bw = new BufferedWriter(new FileWriter(csvFile.getAbsolutePath()));
			this.rowCount = 0;
			this.buildCSV(bw,this.rowList,geoColumn);
			// Here maxRows only sets the flag: every row of the list is written, and the flag is
			// true when there were at least maxRows of them.
			this.maxRowsExeeded = (rowCount >= this.maxRows);
		}
		finally {
			if (bw != null) {
				bw.close();
				bw = null;
			}
		}
		return csvFile;
	}

	private void buildCSV(BufferedWriter bw, SpatialIterator iter, String geoColumnName) throws Exception {
		boolean firstRow = true;

		// Stops after maxRows rows; with maxRows zero or less nothing is written, not even the
		// header.
		while (iter.hasNext() && rowCount < maxRows) {
			Row r = (Row)iter.next();
			firstRow = writeRow(bw, geoColumnName, firstRow, r);
		}
	}
	
	private void buildCSV(BufferedWriter bw, RowList rl, String geoColumnName) throws Exception {
		boolean firstRow = true;

		for (int i = 0; i < rl.size(); i++) {
			Row r = rl.row(i);
			firstRow = writeRow(bw, geoColumnName, firstRow, r);
		}
	}

	private boolean writeRow(BufferedWriter bw, String geoColumnName, boolean firstRow, Row r) throws IOException, Exception {
		// The header is written just before the first data row, so an empty source leaves an empty
		// file.
		if (firstRow) {
			for (int i = 0; i < r.size(); i++) {
				Column col = r.column(i);
				if (col != null) {
					bw.write("\""+col.getName()+"\"");
				}
				if (i < r.size()-1) bw.write(";");
			}
			firstRow = false;
			bw.write("\n");
		}

		for (int i = 0; i < r.size(); i++) {
			Column col = r.column(i);
			// A null column writes nothing between its separators, so every line keeps the same
			// number of fields.
			if (col != null && !col.isNull()) {
				//Convert coordinates
				if (this.transformer != null && col.getName().equalsIgnoreCase(geoColumnName)) this.transformer.transform(col.toGeometry());
				
				// Numeric values are written bare; text is quoted with inner quotes doubled, so
				// a"b becomes "a""b".
				if (col.isNumeric()) {
					bw.write(col.toString());
				}
				else {
					String s = col.toString();
					s = s.replaceAll("\"", "\"\"");
					bw.write("\""+s+"\"");
				}
			}
			if (i < r.size()-1) bw.write(";");
		}

		bw.write("\n");
		this.rowCount++;
		// Returns false once the header is out, and the caller passes it back in, so the header is
		// written only once.
		return firstRow;
	}

	public boolean isMaxRowsExeeded() {
		return this.maxRowsExeeded;
	}
	
	public int getRowCount() {
		return this.rowCount;
	}
}
