/*
 * Packs five configured directories into zip archives and exports the language bundle as XML and
 * as properties, writing everything into the directory named by cbinfo.imagepath.dir. Every output
 * name starts with the configured site name and a compact timestamp, so separate runs produce
 * distinct files unless they share a timestamp. The steps run one after another without exception
 * handling, so a failure in any zip or export ends the request before the result rows are built.
 * Returns a two-column row list pairing a description with the full path of each of the seven
 * files, in creation order.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.util.MakeZip;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Zip up the site's configuration, temporary, log and resource files and
 * export the current language files.
 */
public class SystemDownloadSite
extends SystemRequest
{
	/**
	 * Suffixes that tell the archives apart; each archive name is sitename, '-', timestamp, suffix
	 * and ".zip", so site "demo" yields names such as "demo-<timestamp>-logs.zip".
	 */
	private static final String S__resources = "-resources";
	private static final String S__logs = "-logs";
	private static final String S__tmp = "-tmp";
	private static final String S__spmconfig = "-spmconfig";
	private static final String S__config = "-config";

	public PCollection execute(SimpleRequest req) throws Exception
	{
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String sitename = param.getLocalStringValue("cbinfo.admin.downloadsitename");
		String tmpDir = param.getLocalStringValue("cbinfo.imagepath.dir");
		String date = SystemUtils.iso8601minscompact();
		String downloadSpmConfigFileName = sitename + '-' + date + S__spmconfig + ".zip";
		String downloadConfigFileName = sitename + '-' + date + S__config + ".zip";
		String downloadTmpFileName  = sitename + '-' + date + S__tmp + ".zip";
		String downloadLogFileName = sitename + '-' + date +S__logs + ".zip";
		String downloadResourcesFileName = sitename + '-' + date +S__resources + ".zip";

		String locale = param.getLocalStringValue("cbinfo.locale");
		// Each call archives one configured directory into the output directory under the name
		// built above; the same trailing flag is passed to all five calls.
		MakeZip.zip(param.getLocalStringValue("cbinfo.config.dir"), AdminServletUtils.joinpaths(tmpDir, downloadSpmConfigFileName), true);
		MakeZip.zip(param.getLocalStringValue("cbinfo.site.config.dir"), AdminServletUtils.joinpaths(tmpDir, downloadConfigFileName), true);
		MakeZip.zip(param.getLocalStringValue("cbinfo.temp.dir"), AdminServletUtils.joinpaths(tmpDir, downloadTmpFileName), true);
		MakeZip.zip(param.getLocalStringValue("cbinfo.site.logs.dir"), AdminServletUtils.joinpaths(tmpDir, downloadLogFileName), true);
		MakeZip.zip(param.getLocalStringValue("cbinfo.resources.dir"), AdminServletUtils.joinpaths(tmpDir, downloadResourcesFileName), true);

		// The language exports reuse the same prefix plus "-text_" and the configured locale, so
		// locale "en" gives "...-text_en.xml" here and "...-text_en.properties" below.
		String textXmlFileName = sitename + '-' + date + "-text_" + locale + ".xml";
		File textXmlFile = new File(AdminServletUtils.joinpaths(tmpDir, textXmlFileName));
		GlobalRessources.getInstance().getLanguageBundle().exportAsXml(textXmlFile);
	
		String textPropFileName = sitename + '-' + date + "-text_" + locale + ".properties";
		File textPropFile = new File(AdminServletUtils.joinpaths(tmpDir, textPropFileName));
		GlobalRessources.getInstance().getLanguageBundle().exportAsProperties(textPropFile);

		ColumnMetadata[] cm =
		{
			new ColumnMetadata("Description", 5),
			new ColumnMetadata("File", 5)
		};
		// The row metadata is named after the request's operation name rather than a fixed label.
		RowMetadata rm = new RowMetadata(req.getOperationName(), cm);
		RowList rl = rm.createRowList();
		// Each row repeats the exact joined path used when writing, so the listed paths point at
		// the files just produced.
		RowListUtils.addRow(rl, new String[] { "SpatialMap config", AdminServletUtils.joinpaths(tmpDir, downloadSpmConfigFileName) });
		RowListUtils.addRow(rl, new String[] { "Other config files", AdminServletUtils.joinpaths(tmpDir, downloadConfigFileName) });
		RowListUtils.addRow(rl, new String[] { "Temporary files", AdminServletUtils.joinpaths(tmpDir, downloadTmpFileName) });
		RowListUtils.addRow(rl, new String[] { "Log files", AdminServletUtils.joinpaths(tmpDir, downloadLogFileName) });
		RowListUtils.addRow(rl, new String[] { "Resource files", AdminServletUtils.joinpaths(tmpDir, downloadResourcesFileName) });
		RowListUtils.addRow(rl, new String[] { "Current consolidated language file (.xml)", AdminServletUtils.joinpaths(tmpDir, textXmlFileName) });
		RowListUtils.addRow(rl, new String[] { "Current consolidated language file (.properties)", AdminServletUtils.joinpaths(tmpDir, textPropFileName) });
		return rl;
	}
}
