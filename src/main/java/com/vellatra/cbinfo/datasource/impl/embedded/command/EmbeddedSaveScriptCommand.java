package com.vellatra.cbinfo.datasource.impl.embedded.command;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBSqlCommand;
import com.vellatra.cbinfo.datasource.impl.embedded.EmbeddedEndpoint;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.rowstorage.server.PConnection;

/**
 * Save the current state of the database in the script file
 */
public class EmbeddedSaveScriptCommand extends DBSqlCommand
{
    /**
     * Create a new EmbeddedSaveScriptCommand object.
     *
     * @throws Exception
     */
    public EmbeddedSaveScriptCommand() throws Exception
    {
        // Registered under the name save-script.
        super("save-script", null);
    }

    /**
     * Save the database as a script.
     *
     * @param pcon
     * @param context The well context to use
     * @param input Parameters for command
     *
     * @return null
     * @throws Exception
     */
    @Override
    public com.vellatra.cbinfo.datasource.interfaces.Iterator createIterator(PConnection pcon, DBContext context, PCollection input) throws Exception
    {
        ((EmbeddedEndpoint) context.getEndpoint()).saveAsScript();

        // Nothing is read, so callers get null instead of an iterator.
        return null;
    }

    /**
     * Save the database as a script.
     *
     * @param pcon
     * @param context The well context to use
     * @param input Parameters for command
     *
     * @return null
     * @throws Exception
     */
    @Override
    public Object execute(PConnection pcon, DBContext context, PCollection input) throws Exception
    {
        ((EmbeddedEndpoint) context.getEndpoint()).saveAsScript();

        // Performs the same action as createIterator. The result is always null, so callers must
        // not expect a row list.
        return null;
    }
}
