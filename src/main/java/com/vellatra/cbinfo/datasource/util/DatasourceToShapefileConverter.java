/*
 * Reads up to maxRows rows of a datasource's "read-spatial" command into memory and writes them as
 * a shapefile at destDir/<datasource name>. Geometries are reprojected as they are read, and then
 * the iterator and connection are closed. The first row decides the shape type, and the column
 * metadata is reduced before ShapeFileWriter2 writes the file. isMaxRowsExeeded and getRowCount
 * report the outcome of the last convert.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.transformation.EPSGTransformer;
import com.vellatra.cbinfo.transformation.Transformer;
import com.vellatra.cbinfo.util.ShapeFileWriter2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;

public class DatasourceToShapefileConverter {
	private Row input = null;
	
	private Datasource ds = null;
	
	private String destDir = null;
	
	private Transformer transformer = null;
	
	private int maxRows = 0;
	
	private boolean maxRowsExeeded = false;
	
	private int rowCount = 0;
	
	public DatasourceToShapefileConverter(Row pcc, Datasource ds, String destDir, String sourceCoord, String destCord, String projExe, String projLib, int maxRows) throws Exception {
		super();
		
		this.maxRows = maxRows;
		this.input = pcc;
		this.ds = ds;
		this.destDir = destDir;
				
		if (sourceCoord != null && destCord != null && !sourceCoord.equals("") && !destCord.equals("") && !sourceCoord.equalsIgnoreCase(destCord)) {
			this.transformer = new EPSGTransformer(sourceCoord,destCord,projExe,projLib);
		}
	}
	
	public File convert() throws Exception {
		this.maxRowsExeeded = false;
		Command command = this.ds.getCommand("read-spatial");
		SpatialIterator iter = null;
		
		if (command != null) {
			Connection con = null;

			try {
				con = this.ds.getEndpoint().createConnection();
				Object context = this.ds.getContext();
				iter = (SpatialIterator)con.createIterator(command, context, input);

				String geoColumn = iter.getGeoColumn();
				
				RowList rl = null;
				// A limit of zero or less is replaced in the field itself, so it stays unlimited
				// for later calls.
				if (this.maxRows <= 0) this.maxRows = Integer.MAX_VALUE;
				
				int count;
				for (count = 0; iter.hasNext() && count < this.maxRows; count++) {
					Row r = (Row)iter.next();
					// The list takes its metadata from the first row, so it stays null for an
					// empty iterator and no file is written.
					if (rl == null) rl = r.getMetadata().createRowList();
					
					//Convert coordinates
					if (this.transformer != null) this.transformer.transform(r.column(geoColumn).toGeometry());
					rl.add(r);
				}
				// True only when the limit stopped the loop with rows left: 150 rows with maxRows
				// 100 gives true, and exactly 100 rows gives false.
				this.maxRowsExeeded = (count >= this.maxRows) && iter.hasNext();
				// Nulling them after closing keeps the finally block from closing them a second
				// time.
				iter.close();
				iter = null;
				con.close();
				con = null;
				
				//Now create shapefile...
				if (rl != null && rl.size() > 0) {
					
					ShapeFileWriter2 writer = new ShapeFileWriter2();

					String filename = this.destDir+File.separator+this.ds.getName();
					int geoType = -1;
					// "MultiPoint" contains "point" and gives 1, "MultiPolygon" gives 5, and
					// anything else, such as "LineString", gives 3.
					String type = rl.row(0).column(geoColumn).toGeometry().getGeometryType().toLowerCase();
					rl.row(0).column(geoColumn).toGeometry().getGeometryType();
					if (type.indexOf("point") >= 0) geoType = 1;
					else if (type.indexOf("polygon") >= 0) geoType = 5;
					else geoType = 3;
					
					//Columns of type index 9 are left out; text columns are sized to their longest value
					RowMetadata rm = rl.getMetadata();
					RowMetadata rmNew = new RowMetadata(rm.getName(),0);
					
					int[] colIx = new int[rm.size()];
					int ix = 0;
					for (int i = 0; i < rm.size(); i++) {
						ColumnMetadata cm = rm.column(i);
						if (cm.getType().getIndex() != 9) {
							if (!cm.isNumeric()) {
								int len = 0;
								for (int h = 0; h < rl.size(); h++) {
									Column col = rl.row(h).column(i);
									if (!col.isNull() && col.toString().trim().length() > len) len = col.toString().trim().length();
								}
								// The width adds 8 to the longest trimmed value, so a longest
								// value "Main St" gives 15.
								len = len + 8;
								cm = new ColumnMetadata(cm.getName(),cm.getType().getIndex(),len,cm.getScale());
							}
							rmNew.add(cm);
							// colIx maps each rmNew position to the original column index, so
							// skipping column 2 gives 0, 1, 3.
							colIx[ix++] = i;
						}
					}
					
					
					writer.createShapeFile(geoType, filename, rmNew, colIx, rl, geoColumn);
					// rowCount is only set here, so it keeps its previous value when no rows were
					// read.
					this.rowCount = rl.size();
					rl.removeAll();
					rl = null;
				}
			}
			finally {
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
		return null;		
	}
	
	public boolean isMaxRowsExeeded() {
		return this.maxRowsExeeded;
	}
	
	public int getRowCount() {
		return this.rowCount;
	}
}
