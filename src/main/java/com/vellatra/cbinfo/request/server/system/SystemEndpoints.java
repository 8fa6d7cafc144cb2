/*
 * Lists every endpoint from the global datasource manager as one row with name, display name, type
 * name, permission level and debug flag. Display name, type and permission are looked up through
 * the manager by endpoint name; type and permission are set only when that name is non-null. The
 * debug flag is set only for StandardEndpointContext instances, and cells that are skipped stay
 * unset.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Iterator;

/**
 * Provide information on all the endpoints in the global repository.
 */
public class SystemEndpoints
extends SystemRequest
{
	/**
	 * Column indexes matching the order of the metadata array below.
	 */
	private static final int ENDPOINTCOL = 0;
	private static final int DISPLAYNAMECOL = 1;
	private static final int ENDPOINTTYPECOL = 2;
	private static final int PERMISSIONLEVELCOL = 3;
	private static final int DEBUGCOL = 4;
	
	public PCollection		execute(SimpleRequest req) throws Exception {
		DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
		ColumnMetadata []cm =
		{
			new ColumnMetadata("Endpoint", 5),
			new ColumnMetadata("Displayname", 5),
			new ColumnMetadata("Endpointtype", 5),
			new ColumnMetadata("Permissionlevel", 5),
			new ColumnMetadata("Debug", 1),
		};
		RowMetadata rm = new RowMetadata("endpoints", cm);
		RowList rl = rm.createRowList();
		// A null iterator leaves the row list empty, because the loop condition tests it on every
		// pass.
		Iterator iter = dm.createEndpointIterator();
		while (iter != null && iter.hasNext()) {
			Endpoint endpoint = (Endpoint) iter.next();
			// Null entries are skipped before a row is created, so they leave no blank rows.
			if (endpoint == null) {
				continue;
			}
            Row r = rl.createRow();
            String name = endpoint.getName();
            r.column(ENDPOINTCOL).set(name);
            r.column(DISPLAYNAMECOL).set(dm.getEndpointDisplayname(name));
            if (name != null) {
                r.column(ENDPOINTTYPECOL).set(dm.getEndpointTypeName(name));
                r.column(PERMISSIONLEVELCOL).set(dm.getEndpointPermissionLevel(name));
            }
            // The debug flag is read through this concrete type; for other endpoint
            // implementations the Debug cell stays unset.
            if (endpoint instanceof StandardEndpointContext) {
            	StandardEndpointContext sec = (StandardEndpointContext) endpoint;
                r.column(DEBUGCOL).set(sec.isDebug());
            }
		}
		return rl;
	}
}
