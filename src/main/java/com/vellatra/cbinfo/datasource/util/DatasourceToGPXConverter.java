/*
 * Writes the rows of a datasource's "read-spatial" command as GPX waypoints to destDir/<datasource
 * name>.gpx. convert opens a connection and a spatial iterator on the input row and recreates the
 * file. buildGPX then turns the rows into waypoints through GPXUtil, with GPXWayPointType choosing
 * and ordering the attribute columns, and writes the document.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.transformation.EPSGTransformer;
import com.vellatra.cbinfo.transformation.Transformer;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.util.HashMap;

public class DatasourceToGPXConverter {
	private Row input = null;
	private Datasource ds = null;
	private String destDir = null;
	private Transformer transformer = null;
	
	public DatasourceToGPXConverter(Row pcc, Datasource ds, String destDir) throws Exception {
		this(pcc,ds,destDir,null,null,null,null);
	}

	/**
	 * Coordinates are only transformed when both codes are non-empty and differ ignoring case, so
	 * "EPSG:4326" against "epsg:4326" builds no transformer.
	 */
	public DatasourceToGPXConverter(Row pcc, Datasource ds, String destDir, String sourceCoord, String destCord, String projExe, String projLib) throws Exception {
		this.input = pcc;
		this.ds = ds;
		this.destDir = destDir;
				
		if (sourceCoord != null && destCord != null && !sourceCoord.equals("") && !destCord.equals("") && !sourceCoord.equalsIgnoreCase(destCord)) {
			transformer = new EPSGTransformer(sourceCoord,destCord,projExe,projLib);
		}
	}
	
	
	/**
	 * With no "read-spatial" command nothing is written and null is returned; otherwise the
	 * iterator and connection are closed in finally even if writing fails.
	 */
	public File convert() throws Exception {
		Command command = this.ds.getCommand("read-spatial");
		SpatialIterator iter = null;
		File gpxFile = null;
		
		if (command != null) {
			Connection con = null;

			try {
				con = this.ds.getEndpoint().createConnection();
				Object context = this.ds.getContext();
				iter = (SpatialIterator)con.createIterator(command, context, input);

				String geoColumn = iter.getGeoColumn();
				gpxFile = new File(new File(this.destDir),ds.getName()+".gpx");
				if (gpxFile.exists()) {
					gpxFile.delete();
				}
				gpxFile.createNewFile();
				buildGPX(gpxFile,iter,geoColumn);			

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
		return gpxFile;
	}
	
	private void buildGPX(File gpxFile, SpatialIterator iter, String geoColumn) throws Exception {
		HashMap children = new HashMap();
		GPXWayPointType gwpt = new GPXWayPointType();
		GPXUtil gu = new GPXUtil(); 
			
		while (iter.hasNext()) {
			Row r = (Row)iter.next();
			Coordinate[] coords = null;
			// Every coordinate of a row's geometry becomes its own waypoint carrying the same
			// attributes, so a line with three vertices gives three waypoints.
			children.clear();
			
			for (int j = 0,c = r.size(); j < c; j++) {
				Column col = r.column(j);
				if (col.getName().equalsIgnoreCase(geoColumn)) {
					//Convert coordinates
					if (this.transformer != null) this.transformer.transform(col.toGeometry());

					//Build coordinates array
					coords = col.toGeometry().getCoordinates();
					
				}
				else {
					// Only non-null columns named exactly like a waypoint child element are kept.
					if (!col.isNull() && gwpt.isNodeValid(col.getName())) {
						children.put(col.getName(),col.toString());
					}
				}
			}
			for (int i = 0; coords != null && i < coords.length; i++) {
				gu.makeGPXNode(coords[i], children, gwpt);
			}
			
		}
		XMLTools2.writeDOMtoFile(gu.getGPXDocument(), gpxFile.getAbsolutePath());
	}
	
}
