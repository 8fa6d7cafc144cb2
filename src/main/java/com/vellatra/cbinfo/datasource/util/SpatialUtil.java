/*
 * Computes axis-aligned bounding boxes as JTS Envelopes from WKT text, spatial row iterators,
 * "x_min x_max y_min y_max" strings and nested row collections, and converts them between
 * coordinate systems. The iterator and string methods fold each extent into running min/max values
 * that start at plus and minus Double.MAX_VALUE, then widen any zero-width axis by one unit on
 * each side. A bounding box travels in a row as four columns, min_x_wc, min_y_wc, max_x_wc and
 * max_y_wc, which getBoundingBoxRow writes and getEnvelopeFromRow and the Row overload of
 * transformBoundingBox read. Reprojection turns geometry into WKT, evaluates an EPSGTransform
 * expression and parses the result with the cached WKTReader.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.GeometryExpression;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

public class SpatialUtil {
	/**
	 * Name of the input-row column that transformInputRowBBox reads as the row's SRS.
	 */
	private static final  String SRS="srs";
	
	public Envelope getBoundingBox(String wkt) throws Exception{
		Envelope extent=getWktReader().read(wkt).getEnvelopeInternal();
		return extent;
	}
	
	/**
	 * Only rows whose geo column holds a non-null, non-empty geometry count toward the extent. The
	 * iterator is reset before and after the scan, so the caller gets it back rewound. Example: a
	 * single point at (5,7) with buffer 2 gives 4..6 by 6..8 after widening, then 2..8 by 4..10.
	 */
	public Envelope getBoundingBox(SpatialIterator iter, double buffer) throws Exception{
		double max=Double.MAX_VALUE;
		boolean allowBuffer=false;

		Envelope e=null;
		// A negative buffer is treated as no buffer.
		if(buffer<0){
			buffer=0;
		}
		iter.reset();
		long nPoints=0;
		double x_min=max;
		double y_min=max;
		double x_max=-max;
		double y_max=-max;
		
		while(iter.hasNext()){
			Row r=(Row)iter.next();
			Column c=r.column(iter.getGeoColumn());
			if(c!=null && !c.isNull()){
				Geometry g=c.toGeometry();
				if(g!=null && !g.isEmpty()){
					Envelope extent=g.getEnvelopeInternal();
					
					if(extent.getMinX()<x_min){
						x_min=extent.getMinX();
					}
					if(extent.getMinY()<y_min){
						y_min=extent.getMinY();
					}
					if(extent.getMaxX()>x_max){
						x_max=extent.getMaxX();
					}
					if(extent.getMaxY()>y_max){
						y_max=extent.getMaxY();
					}
					nPoints++;
					allowBuffer=true;
				}
			}
		}
		
		iter.reset();
		// A single point or an axis-aligned line has zero width, so that axis is widened by one
		// unit on each side.
		if(x_min==x_max){
			x_min--;x_max++;
		}
		if(y_min==y_max){
			y_min--;y_max++;
		}
		// When no geometry was counted, the extremes are still plus and minus Double.MAX_VALUE, so
		// null is returned instead of that range.
		if(nPoints<=0){ //sikkerhedstjek!
			return null;
		}		
		// allowBuffer is set only when at least one geometry was counted, and a zero buffer takes
		// the unbuffered branch.
		if(buffer !=0 && allowBuffer){
			if(allowBuffer){
				e=new Envelope(x_min-buffer,x_max+buffer,y_min-buffer,y_max+buffer);
			}
		}else{
			e=new Envelope(x_min,x_max,y_min,y_max);
		}
		
		return e;
	}
	/**
	 * Assumes bounding box string on format: x_min x_max y_min y_max
	 */
	public Envelope getBoundingBox(String[] bboxes, double buffer) throws Exception{
		
		double max=Double.MAX_VALUE;
		double x_min=max;
		double x_max=-max;
		double y_min=max;
		double y_max=-max;

		for(int i=0;i<bboxes.length;i++){
			String bbox=bboxes[i];
			String[] bboxValues=bbox.trim().split(" ");
			if(bboxValues.length!=4){
				return null;
			}
			double bbox_x_min=Double.valueOf(bboxValues[0].trim());
			double bbox_x_max=Double.valueOf(bboxValues[1].trim());
			double bbox_y_min=Double.valueOf(bboxValues[2].trim());
			double bbox_y_max=Double.valueOf(bboxValues[3].trim());

			if(buffer<0){
				buffer=0;
			}
			Envelope extent=new Envelope(bbox_x_min,bbox_x_max,bbox_y_min,bbox_y_max);

			if(extent.getMinX()<x_min){
				x_min=extent.getMinX();
			}
			if(extent.getMinY()<y_min){
				y_min=extent.getMinY();
			}
			if(extent.getMaxX()>x_max){
				x_max=extent.getMaxX();
			}
			if(extent.getMaxY()>y_max){
				y_max=extent.getMaxY();
			}
		}
		
		// An empty array never enters the loop and returns null here.
		if(bboxes.length==0){
			return null;
		}
		if(x_min==x_max){
			x_min--;x_max++;
		}
		if(y_min==y_max){
			y_min--;y_max++;
		}

		return new Envelope(x_min-buffer,x_max+buffer,y_min-buffer,y_max+buffer);
	}
	
	/**
	 * Merges the extents of several iterators into one box. nPoints counts across all of them, and
	 * each iterator is reset before and after its own scan.
	 */
	public Envelope getBoundingBox(SpatialIterator[] iters, double buffer) throws Exception{
		Envelope e=null;
		boolean allowBuffer=false;
		double max=Double.MAX_VALUE;
		long nPoints=0;
		double x_min=max;
		double y_min=max;
		double x_max=-max;
		double y_max=-max;
		for(int i=0;i<iters.length;i++){
			 SpatialIterator iter=iters[i];
			 if(buffer<0){
				 buffer=0;
			 }
			iter.reset();
			while(iter.hasNext()){
				Row r=(Row)iter.next();
				Column c=r.column(iter.getGeoColumn());
				if(c!=null && !c.isNull()){
					Geometry g=c.toGeometry();
					if(g!=null && !g.isEmpty()){
						Envelope extent=g.getEnvelopeInternal();
						
						if(extent.getMinX()<x_min){
							x_min=extent.getMinX();
						}
						if(extent.getMinY()<y_min){
							y_min=extent.getMinY();
						}
						if(extent.getMaxX()>x_max){
							x_max=extent.getMaxX();
						}
						if(extent.getMaxY()>y_max){
							y_max=extent.getMaxY();
						}
						nPoints++;
					}
				}
				allowBuffer=true;
			}
			iter.reset();
		}
		
		// Zero-width axes are widened before the empty check, as in the single-iterator overload.
		if(x_min==x_max){
			x_min--;x_max++;
		}
		if(y_min==y_max){
			y_min--;y_max++;
		}
		
		if(nPoints<=0){ //sikkerhedstjek!
			return null;
		}		
		if(buffer !=0 && allowBuffer){
			e=new Envelope(x_min-buffer,x_max+buffer,y_min-buffer,y_max+buffer);
		}else{
			e=new Envelope(x_min,x_max,y_min,y_max);
		}
		
		return e;
	}


	/**
	 * Finds the geometry column from the list's metadata and returns null when the list has none.
	 */
	public Envelope getBoundingBox(RowList list, double buffer) throws Exception{
		String geometryColumn=getFirstGeometryColumn(list);
		if(geometryColumn!=null){
			return getBoundingBox(list,buffer,geometryColumn);
		}
		return null;
	}
	
	/**
	 * Accumulates from a null start, so the result is null when no row holds a usable geometry,
	 * and addBuffer passes that null through.
	 */
	public Envelope getBoundingBox(PCollection pcol, double buffer,String geocolumn) throws Exception{
		Envelope env=addToBoundingBox(pcol,geocolumn,null);
		env=addBuffer(env,buffer);
		return env;
	}
	
	/**
	 * Returns a new Envelope grown by the buffer on all four sides, with negative values clamped
	 * to zero.
	 */
	public Envelope addBuffer(Envelope env,double buffer){
		if(env!=null){
			if(buffer<0){
				buffer=0;
			}
			env=new Envelope(env.getMinX()-buffer,env.getMaxX()+buffer,env.getMinY()-buffer,env.getMaxY()+buffer);
		}
		return env;
	}
	
	
	
	/**
	 * Recurses through Row, RowList and PComposite, threading env as an accumulator so each row's
	 * geometry extent is merged into the box built so far. A row without the column, or with a
	 * null or empty geometry, leaves env unchanged.
	 */
	private Envelope addToBoundingBox(PCollection pcol,String geocolumn,Envelope env) throws Exception{
		if(pcol.isRow()){
			double max=Double.MAX_VALUE;
			double x_min=max;
			double y_min=max;
			double x_max=-max;
			double y_max=-max;
			// Seeding from the incoming env makes the comparisons below a union of the old box and
			// this row's extent.
			if(env!=null){
				x_min=env.getMinX();
				y_min=env.getMinY();
				x_max=env.getMaxX();
				y_max=env.getMaxY();
			}
			
			Row r=pcol.toRow();
			if(r.columnExists(geocolumn)){
				Geometry g=r.column(geocolumn).toGeometry();
				if(g!=null && !g.isEmpty()){
					Envelope extent=g.getEnvelopeInternal();
				
					if(extent.getMinX()<x_min){
						x_min=extent.getMinX();
					}
					if(extent.getMinY()<y_min){
						y_min=extent.getMinY();
					}
					if(extent.getMaxX()>x_max){
						x_max=extent.getMaxX();
					}
					if(extent.getMaxY()>y_max){
						y_max=extent.getMaxY();
					}
					env=new Envelope(x_min,x_max,y_min,y_max);
				}
			}
			return env;
			
		}else if(pcol.isRowList()){
			RowList rl=pcol.toRowList();
			for(int i=0;i<rl.size();i++){
				env=addToBoundingBox(rl.row(i),geocolumn,env);
			}
			return env;
		}else if(pcol.isPComposite()){
			PComposite pcomp=pcol.toPComposite();
			for(int i=0;i<pcomp.size();i++){
				env=addToBoundingBox(pcomp.get(i),geocolumn,env);
			}
			return env;
		}
		
		return env;
	}
	
	
	/**
	 * Returns the geometry type name of the first non-null geometry value found, searching rows
	 * and members in order. With a null geocolumn, each row uses its first column whose value
	 * reports isGeometry.
	 */
	public String getFirstGeometryType(PCollection pcol, String geocolumn) throws Exception{
		if(pcol.isRow()){
			Row r=pcol.toRow();
			Column col=null;
			if(geocolumn==null){
				for(int i=0;i<r.size();i++){
					if(r.column(i).isGeometry()){
						col=r.column(i);
						break;
					}
				}
				if(col!=null && !col.isGeometry()){
					col=null;
				}
			}else{
				col=r.column(geocolumn);
			}
			
			// Columns that are null or indicated-null are skipped so the search can continue in
			// later rows.
			if(col!=null && !col.isNull() && !col.isIndicatedNull()){
				return col.toGeometry().getGeometryType();
			}
			
			return null;
		}else if(pcol.isRowList()){
			RowList rl=pcol.toRowList();
			for(int i=0;i<rl.size();i++){
				String gtype=getFirstGeometryType(rl.row(i),geocolumn);
				if(gtype!=null){
					return gtype;
				}
			}
			
			return null;
		}else if(pcol.isPComposite()){
			PComposite pcomp=pcol.toPComposite();
			for(int i=0;i<pcomp.size();i++){
				String gtype=getFirstGeometryType(pcomp.get(i),geocolumn);
				if(gtype!=null){
					return gtype;
				}
			}
		}
		return null;
	}
	

	/**
	 * A single row is inspected by its column values. A row list is inspected only through its
	 * metadata, so the answer does not depend on any row's content.
	 */
	public String getFirstGeometryColumn(PCollection pcol) throws Exception{
		if(pcol.isRow()){
			Row r=pcol.toRow();
			Column col=null;
			for(int i=0;i<r.size();i++){
				if(r.column(i).isGeometry()){
					col=r.column(i);
					break;
				}
			}
			if(col==null || !col.isGeometry()){
				return null;
			}
			return col.getName();
		}else if(pcol.isRowList()){
			RowMetadata rm=pcol.toRowList().getMetadata();
			for(int i=0;i<rm.size();i++){
				// type index 9 is the geometry column type
				if(rm.column(i).getType().getIndex()==9){
					return rm.column(i).getName();
				}
			}
		}else if(pcol.isPComposite()){
			PComposite pcomp=pcol.toPComposite();
			for(int i=0;i<pcomp.size();i++){
				String name=getFirstGeometryColumn(pcomp.get(i));
				if(name!=null){
					return name;
				}
			}
		}
		return null;
	}
	

    /**
     * Created on first use and then reused by every parse in this instance.
     */
    private WKTReader wktReader=null;
	public WKTReader getWktReader(){
		if(wktReader==null){
			PrecisionModel pm=new PrecisionModel();
			// Default PrecisionModel with SRID 0, so parsed geometries carry no SRID.
			GeometryFactory gFact=new GeometryFactory(pm,0); 
			wktReader=new WKTReader(gFact);
		}
		
		return wktReader;
	}
	
	/**
	 * Columns are created in min_x, min_y, max_x, max_y order, which differs from the Envelope
	 * constructor's x1, x2, y1, y2 order. A null bbox yields the row with no values set.
	 */
	public Row getBoundingBoxRow(Envelope bbox){
		RowMetadata rm=new RowMetadata("",4);
		rm.set(0, new ColumnMetadata("min_x_wc", 2));
		rm.set(1, new ColumnMetadata("min_y_wc", 2));
		rm.set(2, new ColumnMetadata("max_x_wc", 2));
		rm.set(3, new ColumnMetadata("max_y_wc", 2));
		Row ext=rm.createRow();
		if(bbox!=null){
			ext.column(0).set(bbox.getMinX());
			ext.column(1).set(bbox.getMinY());
			ext.column(2).set(bbox.getMaxX());
			ext.column(3).set(bbox.getMaxY());
			
		}
		return ext;
	}
	
	
	/**
	 * Any failure, such as a missing column or a failed conversion, yields null instead of an
	 * exception.
	 */
	public Envelope getEnvelopeFromRow(Row r){
		try{
			Envelope bbox=new Envelope(
				r.column("min_x_wc").toDouble(), 
				r.column("max_x_wc").toDouble(), 
				r.column("min_y_wc").toDouble(), 
				r.column("max_y_wc").toDouble()
			);
			return bbox;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public Row addBoundingBoxToRow(Row r,Envelope bbox) throws Exception{
		return addBoundingBoxToRow(r,bbox,null,null);
	}
	
	/**
	 * Reprojects only when both SRS values are given and differ ignoring case, then appends the
	 * four bounding-box columns to r through Row.compose.
	 */
	public Row addBoundingBoxToRow(Row r,Envelope bbox,String sourceSrs,String destSrs) throws Exception{
		if(sourceSrs!=null && destSrs!=null && !sourceSrs.equalsIgnoreCase(destSrs)){
			bbox=transformBoundingBox(bbox, sourceSrs, destSrs);
		}
		Row composed=Row.compose(r, getBoundingBoxRow(bbox));
		return composed;
	}
	
	public String transformWkt(String wkt,String sourceSrs,String destSrs) throws Exception{
		// The SRS values are embedded inside single-quoted literals of the expression, so any
		// value containing a quote is rejected.
		if((sourceSrs!=null && sourceSrs.indexOf('\'')>=0) || (destSrs!=null && destSrs.indexOf('\'')>=0)){
			throw new Exception("Unsupported SRS value");
		}
		String expr="EPSGTransform('"+wkt+"','"+sourceSrs+"','"+destSrs+"')";
		GeometryExpression transformerExpr=new GeometryExpression(expr);
		Geometry g=transformerExpr.evaluate();
		return g.toString();
	}
	
	public Geometry transformGeometry(Geometry g,String sourceSrs,String destSrs)throws Exception{
		String wkt=g.toString();
		wkt=transformWkt(wkt, sourceSrs, destSrs);
		return getWktReader().read(wkt);	
	}
	
	
	/**
	 * The box becomes a rectangle polygon, which is reprojected and parsed again, and the result
	 * is that polygon's envelope. Equal or missing SRS values return the box unchanged.
	 */
	public Envelope transformBoundingBox(Envelope bbox,String sourceSrs,String destSrs) throws Exception{
		if(sourceSrs!=null && destSrs!=null && !sourceSrs.equalsIgnoreCase(destSrs)){
			String wkt=boundingBox2Wkt(bbox);
			wkt=transformWkt(wkt, sourceSrs, destSrs);
			Geometry g=getWktReader().read(wkt);
			return g.getEnvelopeInternal();
		}else{
			return bbox;
		}
	}
	
	/**
	 * Traces the corners clockwise from (minX,minY) and repeats the first point to close the ring.
	 * Example: x 0..10, y 0..5 gives POLYGON((0.0 0.0,0.0 5.0,10.0 5.0,10.0 0.0,0.0 0.0)).
	 */
	public String boundingBox2Wkt(Envelope bbox){
		String wkt="POLYGON(("+
				bbox.getMinX()+" "+bbox.getMinY()+","+
				bbox.getMinX()+" "+bbox.getMaxY()+","+
				bbox.getMaxX()+" "+bbox.getMaxY()+","+
				bbox.getMaxX()+" "+bbox.getMinY()+","+
				bbox.getMinX()+" "+bbox.getMinY()+
				"))";
		return wkt;
	}
	
	/**
	 * Takes arguments in xmin, ymin, xmax, ymax order and reorders them for the Envelope
	 * constructor.
	 */
	public Envelope boundingBox(double xmin,double ymin,double xmax,double ymax){
		Envelope env=new Envelope(xmin,xmax,ymin,ymax);
		return env;
	}
	
	
	/**
	 * Only min_x_wc is checked for existence, and the other three bbox columns are read on the
	 * assumption that they are present. The row returned by copy() is the one updated and
	 * returned.
	 */
	public Row transformBoundingBox(Row r, String sourceSrs,String destSrs)throws Exception{
		if(r.columnExists("min_x_wc") && 
				sourceSrs!=null && 
				destSrs!=null && 
				!sourceSrs.equalsIgnoreCase(destSrs)){
			r=r.copy().toRow();
			Envelope env=boundingBox(r.column("min_x_wc").toDouble(), 
							         r.column("min_y_wc").toDouble(), 
							         r.column("max_x_wc").toDouble(), 
							         r.column("max_y_wc").toDouble());
			env=transformBoundingBox(env, sourceSrs, destSrs);
			r.column("min_x_wc").set(env.getMinX());
			r.column("min_y_wc").set(env.getMinY());
			r.column("max_x_wc").set(env.getMaxX());
			r.column("max_y_wc").set(env.getMaxY());
			return r;
		}
		return r;
	}
	
	public Row transformInputRowBBox(Row r,Datasource ds)throws Exception{
		// The row's own "srs" column is compared with the datasource SRS, ignoring case, and the
		// bbox columns are converted to the datasource SRS only when the two differ.
		String srs=r.columnExists(SRS)?r.column(SRS).toString():null;
		if(srs!=null && ds.getSrs()!=null && !srs.equalsIgnoreCase(ds.getSrs())){
			SpatialUtil su=new SpatialUtil();
			r=su.transformBoundingBox(r, srs, ds.getSrs());
		}
		return r;
	}
}
