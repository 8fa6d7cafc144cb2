/*
 * Exports the context's table with ogr2ogr. The input row joins Ogr2ogrUtil's metadata row with
 * the caller's row, source_name is set to an SDE source string and nln to the table name. Then
 * ogr2ogr runs, and its return code comes back in a column. createIterator always throws.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;

public class SDEExtractCommand implements SDECommandInterface {
    private String commandName = "extract";


    public SDEExtractCommand() throws Exception {
    }

    public void remove() {
    }

    public String getName() {
        return commandName;
    }

    
    public String getDescription() {
        return null;
    }

 
    public Object execute(SDEConnection connection, SDEContext context, Object input) throws Exception {
        Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
        Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();
        // The input must be a Row, and it is combined with the ogr2ogr metadata row so that the
        // columns set below exist.
        Row inputRow = Row.compose(extra, ((Row) input).toRow());

        String src = getSourceString(context);
        // source_name and nln are set here, after the caller's row is combined in.
        inputRow.column("source_name").set(src);

        inputRow.column("nln").set(context.getTableName());

        int rc = ogr2ogrUtil.runOgr2ogr(inputRow);

        // The result is one column named returncode, built with type code 3 and holding ogr2ogr's
        // exit code.
        Column result = new Column(new ColumnMetadata("returncode", 3));
        result.set(rc);
        return result;
    }

    private String getSourceString(SDEContext context) {
        SDEEndpoint endpoint = (SDEEndpoint) context.getEndpoint();
        String user = endpoint.getUsername();
        String pwd = endpoint.getPassword();
        String db = endpoint.getDb();
        String server = endpoint.getServer();
        int port = endpoint.getPort();

        // A port of -1 means none is set and is replaced by 5151.
        if (port == -1) {
            port = 5151;
        }
        // Server "gis", port 5151, database "sde" and table "roads" give "SDE:gis,5151,sde,", then
        // the user and password, then ",roads".
        String srcStr = "SDE:" + server + "," + port + "," + db + "," + user + "," + pwd + "," + context.getTableName();
        return srcStr;
    }

    public Iterator createIterator(com.vellatra.cbinfo.datasource.impl.arcsde.SDEConnection connection, com.vellatra.cbinfo.datasource.impl.arcsde.SDEContext context, Object input) throws Exception {
        throw new Exception("Method  'createIterator(SDEConnection connection, SDEContext context, Object input)' is not support on command '"+getName()+"'");
    }

}
