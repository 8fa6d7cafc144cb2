/*
 * Lists datasources as a six-column row list, one row per instantiated datasource. When the
 * request's first input column holds a value, it is taken as a session id and the datasources come
 * from that session's manager; otherwise they come from the global manager. If no manager or
 * iterator is available, an empty row list with the same metadata is returned, so callers still
 * get the column layout.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.util.Iterator;

/**
 * Provide information on the datasources of a given session, or the global ones
 * when no session id is passed in.
 */
public class SystemDatasources
extends SystemRequest
{
	/**
	 * Column indexes into the rows built below, matching the order of the metadata array: 0 is the
	 * datasource name, 3 the configuration file name and 4 the endpoint name.
	 */
	public static final int DATASOURCECOLUMN = 0;
	public static final int SOURCEFILECOLUMN = 3;
	public static final int ENDPOINTCOLUMN = 4;

	public PCollection		execute(SimpleRequest req)
	throws Exception
	{
		DatasourceManager dm = null;
		Iterator iter = null;
		String sessionid = null;
		// A missing input and a null first column both mean no session, which selects the global
		// datasources.
		if (req.getInput() != null && ! req.getInput().toRow().column(0).isNull())
		{
			sessionid = req.getInput().toRow().column(0).toString();
		}
		ColumnMetadata []cm =
		{
			new ColumnMetadata("Datasource", 5),
			new ColumnMetadata("Displayname", 5),
			new ColumnMetadata("Permissionlevel", 5),
			new ColumnMetadata("Source file", 5),
			new ColumnMetadata("Endpoint", 5),
			new ColumnMetadata("Debug", 1)
		};
		RowMetadata rm = new RowMetadata("datasources", cm);
		if (sessionid != null)
		{
			CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
			CBInfoServerSession ses = sesMan.getSession(sessionid);
			dm = ses.getDatasourceManager();
			if (dm != null)
			{
				iter = dm.createLocalDatasourceIterator(); // these are the ones instantiated
			}
		}
		else
		{
			dm = GlobalRessources.getInstance().getDatasourceManager();
			if (dm != null)
			{
				// use the global ones
				iter = dm.createLocalDatasourceIterator(); // these are the ones instantiated
			}
		}
		// Created before the early return so that even an empty result carries the column
		// metadata.
		RowList rl = rm.createRowList();
		if (dm == null || iter == null)
		{
			return rl;
		}
		while (iter.hasNext())
		{
			Datasource datasource = (Datasource) (iter.next());
			// Null entries are skipped rather than turned into empty rows.
			if (datasource == null)
			{
				continue;
			}
			String endpointName = (datasource.getEndpoint() == null) ? "" : datasource.getEndpoint().getName();
			String displayname = datasource.getDisplayName();
			// A display name equal to the internal name is blanked, so the Displayname column
			// shows only names that add something; a datasource named "roads" with display name
			// "roads" gets "".
			if (displayname.equals(datasource.getName()))
			{
				displayname = "";
			}
			RowListUtils.addRow(
				rl,
				datasource.getName(),
				displayname,
				datasource.getPermissionLevel(),
				datasource.getConfigFilename(),
				endpointName,
				Boolean.valueOf(datasource.isDebug()).booleanValue());
		}
		return rl;
	}
}
