/*
 * Copies an ArcSDE table by running ogr2ogr instead of the SDE client. execute builds an input row
 * from the utility's metadata composed with the caller's row, then fills in the SDE source string,
 * target layer name and optional where clause. It runs the tool and returns its return code as a
 * single column.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;

public class SDE2ExtractCommand implements SDE2CommandInterface {

    /**
     * A fixed name; unlike the other commands, no name, filter, type or debug setting is supplied.
     */
    private String commandName = "extract";
    
    public SDE2ExtractCommand() throws Exception {
    }

    @Override
    public void remove() {
    }
    
    @Override
    public String getName() {
    	return this.commandName;
    }

    @Override
    public String getDescription() {
    	return null;
    }

    
	@Override
	public Object execute(
			SDE2Connection connection, 
			SDE2Context context, 
			Object input) throws Exception {
		
		Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
		// create a row of the supported metadata
		Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
		// compose this empty row with the command's input row, so values missing
		// in the empty row are taken from the input row
		Row inputRow = Row.compose(extra, ((Row)input).toRow());
		
		// set constant properties
		String src = getSourceString(context, input);
		inputRow.column("source_name").set(src);
		inputRow.column("nln").set(context.getTableName());
		
		String filter = context.getTableFilter();
		if (filter != null && !filter.equals("")) {
			// The filter is wrapped in double quotes, so a>1 is set as "a>1".
			inputRow.column("where").set("\"" + filter + "\"");
		}
		int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
		
		// The return code comes back as a single Column rather than a row collection.
		Column result = new Column(new ColumnMetadata("returncode", 3));
		result.set(rc);
		return result;
	}
	

	private String getSourceString(SDE2Context context, Object input) throws Exception {
		// SDE:server,port,database,user,password,table[,version]
		SDE2Endpoint endpoint = (SDE2Endpoint)context.getEndpoint();
		String user = endpoint.getUsername();
		String pwd = endpoint.getPassword();
		String db = endpoint.getDb();
		String server = endpoint.getServer();
		int port = endpoint.getPort();
		// A port of -1 is replaced by 5151, so the string always carries a port.
		if (port == -1) {
			port = 5151;
		}
		Row inputRow = (input != null && input instanceof Row ? (Row)input : null);
		// Fields are comma-joined, for example SDE:host,5151,db,user,pwd,roads, and a non-empty
		// version adds a seventh field.
		String srcStr = "SDE:" + server + "," + port + "," + db + "," + user + "," + pwd + "," + context.getTableName();
		// getVersion is dereferenced without a check, so the context must supply a version object;
		// the input row may be null.
		String version = context.getVersion().getValue(inputRow);
		if (version != null && !version.equals("")) {
			srcStr += "," + version;
		}
		return srcStr;
	}

	@Override
	public Iterator createIterator(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		throw new Exception("Method  'createIterator(SDEConnection connection, SDEContext context, Object input)' is not support on command '" + this.getName() + "'");
	}
}
