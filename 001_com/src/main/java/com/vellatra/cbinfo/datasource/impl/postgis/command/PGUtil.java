/*
 * Builds the bounding-box where clause used by spatial reads: the geometry column must overlap a
 * BOX3D whose corners are bracket placeholders, tagged with the endpoint's SRID.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.postgis.PGEndpoint;

import java.util.StringTokenizer;

public class PGUtil
{	
	
	public static String getSpatialConstraint(DBContext context){
		String schema = "";
		String table = context.getTableName();
		if (table.indexOf(".") >= 0){
			StringTokenizer st = new StringTokenizer(context.getTableName());
			schema = st.nextToken(".");
			table = st.nextToken();
		}	
		
		
		PGEndpoint endpoint = (PGEndpoint)context.getEndpoint();		
		String geoColumn = context.getTableGeoColumn();
		// A blank table geometry column falls back to the context's geometry column; the endpoint
		// must be a PGEndpoint or the cast fails.
		if (geoColumn == null || geoColumn.trim().equals("")) geoColumn = context.getGeometryColumn();
		//bounding box filter on the geometry column, placeholders are filled in later
		String constraint = " where (" + geoColumn + " && setSRID('BOX3D([min_x_wc] [min_y_wc],[max_x_wc] [max_y_wc])'::box3d," + endpoint.getSrid() + ")" +
				")";
		
		return constraint;
		
	}
	
}
