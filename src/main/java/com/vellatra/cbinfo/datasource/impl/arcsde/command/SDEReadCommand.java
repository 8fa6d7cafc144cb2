/*
 * Plain "read" command over the whole layer. The base class handles validation, version, renaming
 * and filtering, and this class only creates the iterator.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

public class SDEReadCommand extends SDEAbstractReadCommand {

    public SDEReadCommand() {
        super();
        commandName = "read";
    }

  
    protected SDEIterator createSDEIterator(Row inputRow, SeConnection seConn, SeLayer seLayer, SeTable seTable, SeVersion version) throws Exception {

        // Passes null shapes, so no spatial search is applied, unlike read-spatial.
        SDEIterator iter = new SDEIterator(seConn, seLayer, seTable, version, null,0);
        return iter;
    }
}
