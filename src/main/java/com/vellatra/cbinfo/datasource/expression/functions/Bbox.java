/*
 * Restricts a datasource or iterator to the rows that touch a bounding box. The box comes from the
 * second argument (coordinate string, WKT, Geometry, or the extent of another datasource or
 * iterator) or from four separate numbers. An iterator is then filtered with an intersects
 * predicate, while a datasource is opened with its "read-spatial" command and the box passed as a
 * parameter row.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ConnectionCloserIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.expression.functions.geometry.GeometryUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public class Bbox extends AbstractDatasourceFunction {
	public Bbox() {
		super("Bbox");
	}
	public Object evaluateUserdefined(Object[] parm, ValueInterface v)
	throws ExprException {
		this.validate(parm, 2, "(dsexpr1, dsexpr2|wkt|(xmin,ymin, xmax,ymax)");
		try {
			double xmin = 0;
			double xmax = 0;
			double ymin = 0;
			double ymax = 0;
			// Exactly two arguments means the box is described by parm[1]. Otherwise parm[1] to
			// parm[4] must be Doubles, so five arguments are needed.
			if (parm.length == 2) {
				if (parm[1] instanceof String) {
					String s = ((String)parm[1]).toLowerCase();
					// The test runs on lowercased text, so "MULTIPOLYGON" and "LINESTRING" count
					// as WKT. Any other text is read as numbers, for example "0,0,10,5" gives xmin
					// 0, ymin 0, xmax 10, ymax 5.
					if (s.indexOf("polygon") < 0 && s.indexOf("line") < 0 && s.indexOf("point")<0) { // coordinates
						String[] coords = s.split(",");
						if (coords.length == 4) {
							xmin = Double.parseDouble(coords[0]);
							ymin = Double.parseDouble(coords[1]);
							xmax = Double.parseDouble(coords[2]);
							ymax = Double.parseDouble(coords[3]);
						} else {
							throw new IllegalArgumentException("Expected four coordinates: xmin,ymin,xmax,ymax");
						}
					} else { // assume wkt
						Geometry g = GeometryUtil.toGeometry(parm[1]);
						xmin = g.getEnvelopeInternal().getMinX();
						ymin = g.getEnvelopeInternal().getMinY();
						xmax = g.getEnvelopeInternal().getMaxX();
						ymax = g.getEnvelopeInternal().getMaxY();
					}
				} else {
					if (parm[1] instanceof Geometry) {
						Geometry g = (Geometry)parm[1];
						xmin = g.getEnvelopeInternal().getMinX();
						ymin = g.getEnvelopeInternal().getMinY();
						xmax = g.getEnvelopeInternal().getMaxX();
						ymax = g.getEnvelopeInternal().getMaxY();

					} else {
						SpatialIterator iter = getSpatialIterator(parm[1], v); //is allowed to be null
						SpatialUtil su = new SpatialUtil();
						// Computes the overall envelope of the second source's geometries.
						Envelope env = su.getBoundingBox(iter, 0);
						xmin = env.getMinX();
						ymin = env.getMinY();
						xmax = env.getMaxX();
						ymax = env.getMaxY();
					}
				}
			} else {
				xmin = (Double)parm[1];
				ymin = (Double)parm[2];
				xmax = (Double)parm[3];
				ymax = (Double)parm[4];
			}
			//filter via spatial predicate
			SpatialIterator iter = null;
			if (parm[0] instanceof SpatialIterator) {
				iter = (SpatialIterator)parm[0];
				// Writes the box as a closed five-vertex ring, with the first corner repeated at
				// the end, in the order min-min, min-max, max-max, max-min.
				String bboxWkt = "POLYGON((" + xmin + " " + ymin + ", " + xmin + " " + ymax + ", " + xmax + " " + ymax + ", " + xmax + " " + ymin + ", " + xmin + " " + ymin + "))";
				String expr = "intersects (" + iter.getGeoColumn() + ", ToGeometry(\"" + bboxWkt + "\"))";
        		iter = new FilterIterator(iter, new Predicate(expr));
			} else {
				//bounding box as parameter to datasource creates iterator
				Datasource ds = (Datasource)parm[0];
				// The JTS Envelope constructor takes x1, x2, y1, y2, which is why the x values
				// come first.
				Envelope env = new Envelope(xmin, xmax, ymin, ymax);
				SpatialUtil su = new SpatialUtil();
				Row bboxRow = su.getBoundingBoxRow(env);
				if (v != null) {
					Row r = ValueInterfaceUtil.createRow(v);
					// Caller values are merged with the box row only when there are any, so the
					// read command sees both.
					if (r.size() > 0) {
						bboxRow = Row.compose(r, bboxRow);
					}
				}
				Connection con = ds.getEndpoint().createConnection();
				try {
					iter = (SpatialIterator)con.createIterator(ds.getCommand("read-spatial"), ds.getContext(), bboxRow);
				} catch (Exception e) {
					// Closes the connection only on failure. On success it is owned by
					// ConnectionCloserIterator, which closes it together with the iterator.
					con.close();
					throw e;
				}
				iter = new ConnectionCloserIterator(iter, con);
			}
			return iter;
		} catch (Exception e) {
			return this.throwException(null, e);
		}
	}
}
