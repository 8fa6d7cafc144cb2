/*
 * Runs ogr2ogr to extract one MSSQL table, driving it through a row made of ogr2ogr's input
 * metadata plus the caller's parameter row. execute first resolves the context's where template
 * against that row. It then ANDs in a spatial intersection test built from the row's
 * world-coordinate bounding box, and after that the table filter. It stores the result in the row
 * together with an MSSQL source string and the table name as layer. The ogr2ogr return code comes
 * back as a single column.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class MSSQLExtractCommand extends DBCommand
{
	// ==========================================================================
	public MSSQLExtractCommand () throws Exception
	{
		super ("extract");
	}
	// ==========================================================================
	public void remove ()
	{
	}
	// ==========================================================================
	public String getDescription ()
	{
		return null;
	}
	// ==========================================================================
	public Object execute (PConnection connection, DBContext context, PCollection input) throws Exception	
	{
		
		Row r = (Row)input;
		String where = getWhereString(context, r);

		Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil ();
		// Fresh row from ogr2ogr's input metadata; composed with the caller's columns it gives
		// inputRow, in which source_name, where, layers and the min/max columns are looked up by
		// name.
		Row extra = ogr2ogrUtil.getInputRowMetadata ().createRow ();;

		Row inputRow =  Row.compose(extra, input.toRow());

		String src = this.getSourceString(context);
		inputRow.column("source_name").set(src);

		String geoColumn = context.getTableGeoColumn();

		int srid = ((DBEndpoint)context.getEndpoint()).getSrid();
	
		String xmin = coordinate(inputRow.column("min_x_wc").toString());
		String ymin = coordinate(inputRow.column("min_y_wc").toString());

		String xmax = coordinate(inputRow.column("max_x_wc").toString());
		String ymax = coordinate(inputRow.column("max_y_wc").toString());

		// Only xmin decides whether a spatial test is added; the other three corners are used as
		// they are.
		if(xmin != null)
		{
			String spatCriteria = "";
			
			// Example: geometry column geom, box 0 0 to 10 5 and srid 2056 give
			// geom.STIntersects(geometry::STGeomFromText('POLYGON((0 0,10 0,10 5,0 5,0 0))',2056))
			// = 1, a closed ring round the box corners back to the start.
			spatCriteria = geoColumn+".STIntersects(geometry::STGeomFromText('POLYGON(("+ xmin +" "+ymin+","+xmax+" "+ymin+","+xmax+" "+ymax+","+xmin+" "+ymax+","+xmin+" "+ymin+"))',"+srid+")) = 1";

			if(where != null && ! where.equals(""))
			{
				where = "("+spatCriteria+") and ("+where+")";	
			}
			else
			{
				where = spatCriteria;	
			}
		}
		// The box values are cleared once folded into the where text, so the row passed to
		// runOgr2ogr carries them only inside the where clause.
		inputRow.column("min_x_wc").setNull();
		inputRow.column("min_y_wc").setNull();
		inputRow.column("max_x_wc").setNull();
		inputRow.column("max_y_wc").setNull();
			
		
		// The final clause nests as ((spatial) and (resolved where)) and (table filter), with any
		// empty part simply left out.
		if(context.getTableFilter() != null && ! context.getTableFilter().equals(""))
		{
			if(where != null && ! where.equals(""))
				where = "("+where+") and ("+context.getTableFilter()+")";	
			else
				where = context.getTableFilter();	
		}

		// Selects 
		if(where != null && ! where.equals(""))
		{
			inputRow.column("where").set("\""+where+"\"");
		}		
	
		inputRow.column("layers").set(context.getTableName());
		
		// Run ogr2ogr 
		int rc = ogr2ogrUtil.runOgr2ogr (inputRow);
			
		Column result = new Column (new ColumnMetadata("returncode", 3));
		result.set (rc);
		
		return result;
	}
	//===========================================================================================================
	private static String coordinate(String value)
	{
		// Trims a coordinate and returns it as text; the discarded parseDouble throws
		// NumberFormatException for blank or non-numeric text, so only numeric text is spliced
		// into the polygon.
		if (value == null)
			return null;
		String v = value.trim();
		Double.parseDouble(v);
		return v;
	}
	//===========================================================================================================
	private String getWhereString(DBContext context, Row r)
	{
		String where = context.getWhere();
		
		// Quoted placeholders are replaced first, so their surrounding quotes are consumed with
		// the name before replaceParameters handles the remaining bare forms; e.g. owner =
		// '[user]' with user O'Neil becomes owner = 'O''Neil'. A null template is returned as
		// null.
		if(where != null)
		{
			// a quoted parameter ('[name]') gets its value as a T-SQL string literal
			for(int i = 0; r != null && i < r.size(); i++)
				if(r.column(i).getName() != null && r.column(i).toString() != null)
					where = StringUtil.replaceAllIgnoreCase(where, "'[" + r.column(i).getName() + "]'", "'" + r.column(i).toString().replace("'", "''") + "'");
			where = StringUtil.replaceParameters(where, r, "[", "]");
		}
	
		return where;
	}
	//===========================================================================================================
	private String getSourceString(DBContext context)
	{
	
		String connect = ((DBEndpoint)context.getEndpoint()).getConnect();

		String user = ((DBEndpoint)context.getEndpoint()).getUser();
		
		
		String pwd = ((DBEndpoint)context.getEndpoint()).getPassword();
		
		String table = null;

		if(context.getTableSchema() != null)
			table = context.getTableSchema() +"."+context.getTableName();
		else
			table = context.getTableName();
		
		
		String geoColumn = context.getTableGeoColumn();

		// Turns the JDBC-style connect into MSSQL form: every colon becomes a comma and
		// databaseName becomes database, e.g. host:1433;databaseName=gis gives
		// host,1433;database=gis.
		connect = StringUtil.replaceAllIgnoreCase(connect,":",",");
		connect = StringUtil.replaceAllIgnoreCase(connect,"databaseName", "database");

		// Example result, quotes included:
		// "MSSQL:server=host,1433;database=gis;uid=u;pwd=p;Integrated
		// Security=false;Tables=dbo.roads(geom)".
		String srcStr = "\"MSSQL:server="+connect+";uid="+user+";pwd="+pwd+";Integrated Security=false;Tables="+table+"("+geoColumn+")\"";
	
		return srcStr;
	}
	
	
}
