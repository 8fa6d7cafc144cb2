/*
 * The only command of this datasource. Its name read is the key Test uses in getCommand, and
 * KMSGKConnection rejects any other command class.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.command;

import com.vellatra.cbinfo.datasource.interfaces.Command;

public class KMSGKReadCommand implements Command {
    public KMSGKReadCommand() {
    }

    public String getName() {
        return "read";
    }


    public String getDescription() {
        return "GeoKey v3.0 fra Kort og Matrikelstyrelsens WMS";
    }


    public void remove() throws Exception {
    }
}
