package com.vellatra.cbinfo.request.server.download;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;

/**
 * Implemented by the download processors that the download handler's "processorclassname"
 * parameter names. The handler creates the class by name and lets it extract each theme's
 * datasource into the download directory instead of its own extract.
 */
public interface ExtractInterface {

	/**
	 * @return true when this processor writes the given download format
	 */
	public boolean isFormatSupported(String format);

	/**
	 * Extracts the datasource into the directory.
	 *
	 * @return 0 when the extract is written, 1002 when it is written but cut at the maximum
	 *         number of rows, any other value when nothing was written
	 */
	public long extract(
			Datasource 			ds,
			Row 				inputRow,
			String 				downloadDir,
			GlobalRessources 	globalRessources)
			throws Exception;
}
