/*
 * Reports each document held in the global document cache as one row with its externalized path,
 * load time, status text and error text. The path is repeated in the two include columns only for
 * documents whose status is not the cache's error status. When the cache has no name list, null is
 * returned instead of a row list.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.xml.DocumentCache;

import java.util.Vector;

/**
 * Provide information on the documents that have been loaded.
 */
public class SystemDocCache
extends SystemRequest
{
	/**
	 * Column positions for the first four metadata entries; status and error text are written
	 * through the literal positions 4 and 5 further down.
	 */
	public static int		PATH_COLUMN = 0;
	public static int		WITHINCLUDES_COLUMN = 1;
	public static int		NOINCLUDES_COLUMN = 2;
	public static int		TIMINGS_COLUMN = 3;
	
	public PCollection execute(SimpleRequest req) throws Exception {
		Vector<String> vec = GlobalRessources.getInstance().getDocumentCache().getDocumentNames();
		if (vec == null) {
			return null;
		}
		ColumnMetadata [] cm = {
			new ColumnMetadata("Pathname", 5),
			new ColumnMetadata("With includes", 5),
			new ColumnMetadata("No includes", 5),
			new ColumnMetadata("Load time", 2),
			new ColumnMetadata("Status", 5),
			new ColumnMetadata("Error text", 5),
		};
		RowMetadata rm = new RowMetadata("doccache",cm);
		RowList rl = rm.createRowList();
		for (int i = 0; i < vec.size(); i++) {
			String name = vec.get(i);
			// Each property is fetched from the cache by name in a separate call, going through
			// the global singleton every time.
			double loadtime = GlobalRessources.getInstance().getDocumentCache().getLoadtime(name);
			int status = GlobalRessources.getInstance().getDocumentCache().getStatus(name);
			String statusText = GlobalRessources.getInstance().getDocumentCache().getStatusText(name);
			String errorText = GlobalRessources.getInstance().getDocumentCache().getErrorText(name);
			// The cache name is externalized first and then regularized, and that result is shown
			// in the path column and reused in both include columns.
			String filename = AdminServletUtils.regularizePathName(AdminServletUtils.externalizePathName(name));
			Row r = rl.createRow();
			r.column(PATH_COLUMN).set(filename);
			// status 5 marks a document that failed to load
			if (status != DocumentCache.ERROR) {
				r.column(WITHINCLUDES_COLUMN).set(filename);
				r.column(NOINCLUDES_COLUMN).set(filename);
			}
			r.column(TIMINGS_COLUMN).set(loadtime);
			r.column(4).set(statusText);
			r.column(5).set(errorText);
		}
		return rl;
	}
}
