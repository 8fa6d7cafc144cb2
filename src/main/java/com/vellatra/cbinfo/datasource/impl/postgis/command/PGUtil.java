/*
 * Helpers for PostGIS SQL. getSpatialConstraint builds a bounding-box where clause on the geometry
 * column with the endpoint's SRID, and pgFunctionName chooses between plain and ST_-prefixed
 * function names from a global setting.
 */
package com.vellatra.cbinfo.datasource.impl.postgis.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.postgis.PGEndpoint;
import com.vellatra.cbinfo.global.CBInfoParam;

import java.util.StringTokenizer;

public class PGUtil {

	
	public static String getSpatialConstraint(DBContext context)
	{
		String result = null;
        String table = context.getTableName();
        // For a dotted name such as "public.roads", the part after the first dot is kept. The
        // clause is built only when a table name is set.
        if (table != null && table.indexOf(".") >= 0){
            StringTokenizer st = new StringTokenizer(context.getTableName());
            st.nextToken(".");
            table = st.nextToken();
        }
        if (table != null)
        {
        	PGEndpoint endpoint = (PGEndpoint)context.getEndpoint();  
        	// Without a table geometry column the datasource's geometry column is filtered on.
        	String geoColumn = context.getTableGeoColumn();
        	if (geoColumn == null || geoColumn.trim().equals("")) geoColumn = context.getGeometryColumn();
        	// bounding box placeholders are filled in from the input row
        	String constraint = " where (" + geoColumn + " && " + pgFunctionName("setSRID") + "('BOX3D([min_x_wc] [min_y_wc],[max_x_wc] [max_y_wc])'::box3d," + endpoint.getSrid() + "))";
        	result = constraint;
        	
        }
        		
        return result;
	}
	
    public static String pgFunctionName(String func) {
    	// With cbinfo.postgis.useoldspatial true, "setSRID" is used as is; otherwise it becomes
    	// "ST_setSRID".
    	boolean oldstyle = CBInfoParam.getBooleanValue("cbinfo.postgis.useoldspatial");
    	return oldstyle ? func : "ST_" + func;
    }
    	
}
