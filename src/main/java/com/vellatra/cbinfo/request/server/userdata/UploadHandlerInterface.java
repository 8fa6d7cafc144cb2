/*
 * Describes an upload format handler: its name and file extensions, checks whether uploaded
 * filenames match the format and are complete, and the import entry point.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;

import java.util.List;

public interface UploadHandlerInterface {

	public String getName();

	public String getPrimaryExtension();

	public String getRequiredExtensions();

	public boolean isType(List<String> filenames);

	public boolean hasAllFiles(List<String> filenames);

	public String importFile(String datasourceid, String basefile, String tablename, String srcencoding, CBInfoServerSession session, boolean convertLinesToPoints) throws Exception;
}
