/*
 * Exposes a save-backup command that asks the context's EmbeddedEndpoint to back itself up, both
 * when an iterator is requested and when the command is executed; neither path returns data.
 */
package com.vellatra.cbinfo.datasource.impl.embedded.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.embedded.EmbeddedEndpoint;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

public class EmbeddedSaveBackupCommand extends DBSqlCommand
{
    public EmbeddedSaveBackupCommand() throws Exception
    {
        super("save-backup", null);
    }

    @Override
    public com.vellatra.cbinfo.datasource.interfaces.Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
    {
        ((EmbeddedEndpoint) context.getEndpoint()).backup();

        // Callers get null instead of an iterator, so they must not iterate the result.
        return null;
    }

    @Override
    public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
    {
        ((EmbeddedEndpoint) context.getEndpoint()).backup();

        return null;
    }
 
 
}
