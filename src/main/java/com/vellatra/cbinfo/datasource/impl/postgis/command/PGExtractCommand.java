package com.vellatra.cbinfo.datasource.impl.postgis.command;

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

public class PGExtractCommand extends DBCommand{

	public PGExtractCommand() throws Exception {
		super("extract");
	}

	public void remove() {

	}

	public String getDescription() {
		return null;
	}

	/**
	 * Runs ogr2ogr for the context table. Returns a "returncode" column of type 3 holding
	 * ogr2ogr's result code.
	 */
	public Object execute(PConnection connection,
			DBContext context, PCollection input) throws Exception {
		
        Row r = (Row)input;
        String where = getWhereString(context,r);
        Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
        
        // append standard parameters
        Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
        Row inputRow = Row.compose(extra, input.toRow()); 
        // all extra params must be set after Row.compose
        
        // add param for ogr2ogr exec
		String src = getSourceString(context);
		inputRow.column("source_name").set(src);
		
		// add param for where clause if set in context
		if (where != null && !where.equals("")){
			// Double quotes keep the clause together as one ogr2ogr argument value.
			inputRow.column("where").set("\""+where+"\""); 
		}
		
		// add extra param for filter clause if any from context
		String filter = context.getTableFilter();
		// A non-empty table filter is joined to the where value set above with AND.
		if (filter != null && !filter.equals("")){
			if (where != null && !where.equals(""))
				filter = "(" + where + ") AND (" + filter + ")";
			inputRow.column("where").set("\""+filter+"\"");
		}
	
		// add param for tablename with schema if applicable
		String table = context.getTableSchema() != null ? context.getTableSchema() + "." + context.getTableName() : context.getTableName();
		inputRow.column("layers").set(table);
        
        
        // run cmd and return result
        int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
        Column result = new Column(new ColumnMetadata("returncode", 3));
        result.set(rc);
        
		return result;
	}
	
    /** creates a where string **/
    private String getWhereString(DBContext context,Row r){

    	// Bracketed column names are replaced with values from r. A null where stays null, so no
    	// where parameter is added.
    	String where = context.getWhere(); // format [Column] = 'AB'
    	// a quoted parameter ('[name]') gets its value as a PostgreSQL string literal
    	for(int i = 0; where != null && r != null && i < r.size(); i++)
    		if(r.column(i).getName() != null && r.column(i).toString() != null)
    			where = StringUtil.replaceAllIgnoreCase(where, "'[" + r.column(i).getName() + "]'", "'" + r.column(i).toString().replace("'", "''") + "'");
    	if(where != null)
    		where = StringUtil.replaceParameters(where,r,"[","]");

    	return where;
    }
    
    /** creates a ogr2ogr source str **/
    private String getSourceString(DBContext context){

    	DBEndpoint endpoint = (DBEndpoint)context.getEndpoint();
    	
    	String user = endpoint.getUser();
		String pwd = endpoint.getPassword();
		String connectionURL = endpoint.getConnect();
		// These regex patterns contain no special characters, so they match literally. Unlike
		// PGEndpoint, the match is case-sensitive.
		connectionURL = connectionURL.replaceAll("jdbc:", "");
		connectionURL = connectionURL.replaceAll("postgresql://", "");
        // Same "host[:port]/dbname" rule as PGEndpoint: a missing '/' throws, and a missing ':'
        // omits the port.
        String[] params = connectionURL.split("/");
        String dbname = params[1];
        params = params[0].split(":");
        String host = params[0];
        String port = params.length > 1 ? params[1] : null;
        // format: PG:"user=postgres password=postgres dbname=postgres host=localhost port=5432"
		String srcStr = "";
		// The whole key=value list is quoted so ogr2ogr receives it as one source argument.
		srcStr += "PG:\"user="+user+" ";
		srcStr += "password="+pwd+" ";
		srcStr += "dbname="+dbname+" ";
		srcStr += "host="+host;
		if(port != null)
			srcStr += " port="+port;
		srcStr += "\"";
		
    	return srcStr;
    }

}
