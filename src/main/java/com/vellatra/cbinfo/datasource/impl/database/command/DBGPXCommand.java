/*
 * A SQL command that first writes the context's table name and geometry column into the
 * "tablename" and "geometrycolumn" columns of a Row input, then runs as a normal DBSqlCommand.
 * Inputs that are not a Row pass through unchanged.
 */
package com.vellatra.cbinfo.datasource.impl.database.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class DBGPXCommand extends DBSqlCommand
{
	private final static String GEOMETRYCOLUMN ="geometrycolumn"; 
	private final static String TABLENAME ="tablename"; 

	public DBGPXCommand(String commandName, String sql) throws Exception
	{
		super(commandName,sql);
	}

	public void remove()
	{
		super.remove();
	}
	
	public Object execute(PConnection pcon,  DBContext context, PCollection input) throws Exception
	{
		// Only a Row input receives the two values. For a RowList or other collection they are not
		// set.
		if(input instanceof Row)
		{
			((Row)input).column(TABLENAME).set(context.getTableName());
			((Row)input).column(GEOMETRYCOLUMN).set(context.getGeometryColumn());
		}
		
		return super.execute(pcon,context,input);
	}

}
