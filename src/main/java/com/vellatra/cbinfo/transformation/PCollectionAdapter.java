package com.vellatra.cbinfo.transformation;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Adapter for Rows and RowLists
 * 
 * 
 */
public class PCollectionAdapter {
    private Transformer transformer = null;
    
    public PCollectionAdapter(Transformer transformer) {
    	this.transformer = transformer;
    }

    /**
     * Forward call to adapted transformer
     * @param verbose
     */
    public void setVerbose(boolean verbose) {
    	transformer.setVerbose(verbose);
    }
    
    /**
     * Transform the geometry in row.
     * @param r row
     * @param geoColumnIdx index of the geometry column.
     */
    public void transform(Row r, int geoColumnIdx) throws Exception {
		// Each point goes to the transformer as its own 2D pair and is written back into the
		// Coordinate objects. Z is kept, and nothing is set on the column afterwards.
		Geometry g = r.column(geoColumnIdx).toGeometry();
		Coordinate[] c = g.getCoordinates();
		for (int h = 0; c != null && h < c.length; h++) {
			double[] cc = new double[2];
			cc[0] = c[h].x;
			cc[1] = c[h].y;
			transformer.transform(cc, 2);
			c[h].x = cc[0];
			c[h].y = cc[1];
		}
    }
    
    /**
     * Transform the geometries in row list.
     * @param rl
     * @param geometryColumn name of geocolumn to tranform.
     */
    public void transform(RowList rl, String geometryColumn) throws Exception {
    	// The column index is looked up once and reused for every row.
    	int geoIdx = rl.getMetadata().columnIndex(geometryColumn);
    	for (int i = 0; i < rl.size(); i++ ) {
    		this.transform(rl.row(i),geoIdx);
    	}
    }
    
	/**
	 * Transform a row list. 
	 * @param rl RowList to transform
     * @param xColName x column. Must exist
     * @param yColName y column. Must exist
     * @param zColName z column. Must exist or be null for 2 dimensions transform
	 */
	public void transform(RowList rl, String xColName, String yColName, String zColName) throws Exception {
		validate(rl.getMetadata(), xColName, yColName, zColName);
		// An empty zColName counts as 2D here.
		boolean is3d = zColName != null && !zColName.equals("");
		
		int dimensions = 0;
		if (is3d) {
			dimensions = 3;
		} else {
			dimensions = 2;
		}
		
		int xIdx = rl.getMetadata().columnIndex(xColName);
		int yIdx = rl.getMetadata().columnIndex(yColName);
		int zIdx = -1;
		
		if (is3d) {
			zIdx = rl.getMetadata().columnIndex(zColName);
		}
		
		// Rows are flattened into one array so the transformer runs once. With 3D, two rows give
		// [x0,y0,z0,x1,y1,z1], length 6. An empty list gives an empty array and the transformer is
		// still called.
		double[] d = new double[rl.size()*dimensions];
		int h = 0;
		for (int i = 0; i < rl.size(); i++) {
			Row r = rl.row(i);
			d[h] = r.column(xIdx).toDouble();
			h++;
			d[h] = r.column(yIdx).toDouble();
			h++;
			if (is3d) {
				d[h] = r.column(zIdx).toDouble();
				h++;
			}
		}
				
		// If the transformer throws, e.g. a 2D-only one given dimensions 3, no row has been
		// changed yet.
		transformer.transform(d, dimensions);
		
		// Write-back must walk rows and columns in exactly the fill order, or values land in the
		// wrong cells.
		h = 0;
		for (int i = 0; i < rl.size(); i++) {
			Row r = rl.row(i);
			r.column(xIdx).set(d[h]);
			h++;
			r.column(yIdx).set(d[h]);
			h++;
			if (is3d) {
				r.column(zIdx).set(d[h]);
				h++;
			}
		}		
	}	
	
	/**
	 * Transform row. 
	 * @param r Row to transform
     * @param xColName x column. Must exist
     * @param yColName y column. Must exist
     * @param zColName z column. Must exist or be null for 2 dimensions transform
	 */
	public void transform(Row r, String xColName, String yColName, String zColName) throws Exception {
		validate(r.getMetadata(), xColName, yColName, zColName);
		
		// The row is wrapped in a one-element list so the batch path does the work. Validation
		// runs again there.
		RowList rl = r.getMetadata().createRowList();
		rl.add(r);
		transform(rl, xColName, yColName, zColName);
	}
	
	/**
	 * Transform row in 2 Dimensions. 
	 * @param r Row to transform
     * @param xColName x column. Must exist
     * @param yColName y column. Must exist
	 */
	public void transform(Row r, String xColName, String yColName) throws Exception{
		transform(r, xColName, yColName, null);
	}
	
	/**
	 * Transform row list in 2 Dimensions. 
	 * @param rl RowList to transform
     * @param xColName x column. Must exist
     * @param yColName y column. Must exist
	 */
	public void transform(RowList rl, String xColName, String yColName) throws Exception{
		transform(rl, xColName, yColName, null);
	}
	
	//----------------------------------------------------------------------------------------------------
    
    /**
     * Check that meta data contain columns
     * @param metadata
     * @param xColName x column. Must exist
     * @param yColName y column. Must exist
     * @param zColName z column. Must exist or be null for 2 dimensions transform
     */
    private void validate(RowMetadata metadata, String xColName, String yColName, String zColName) {

    	// Names are checked before any value is read or written, so a bad name leaves the rows
    	// unchanged.
    	if (xColName==null||!metadata.columnExist(xColName)) {
    		throw new IllegalArgumentException("X columnname '"+xColName+"' invalid.");
    	}
    	
    	if (xColName==null||!metadata.columnExist(yColName)) {
    		throw new IllegalArgumentException("Y columnname '"+yColName+"' invalid.");
    	}
    	
    	if (zColName!= null && !metadata.columnExist(zColName)) {
    		throw new IllegalArgumentException("Z columnname '"+zColName+"' invalid.");
    	}
	}
    
    
	public static void main(String[] args) throws Exception {
		EPSGTransformer t = new EPSGTransformer("23032","23033","F:\\app\\proj\\bin\\cs2cs.exe","F:\\app\\proj\\nad");
		PCollectionAdapter a = new PCollectionAdapter(t);
		a.setVerbose(true);
		RowMetadata rm = new RowMetadata(2);
		rm.set(0, new ColumnMetadata("x",2));
		rm.set(1, new ColumnMetadata("y",2));
		Row r = rm.createRow();
		r.column("x").set(1000000);
		r.column("y").set(400000);
		a.transform(r,"x","y");
		System.out.println(r);
	}


}
