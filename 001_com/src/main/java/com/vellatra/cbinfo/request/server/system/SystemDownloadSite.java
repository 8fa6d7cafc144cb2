/*
 * Packs four site directories (config, temp, log and resources) into separate zip archives. It
 * also exports the current language bundle as XML and as properties, writing all six files into
 * the directory named by "cbinfo.imagepath.dir". Every file name shares one prefix built from the
 * site name and a timestamp taken once per call. The result is a two-column RowList pairing a
 * description with each created file's full path. A failure while zipping or exporting propagates
 * as an exception, and files already written stay in place.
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
 * Downloads the entire site configuration to a number of zip files that it
 * creates in the cbinfo.imagepath.dir directory.
 */
public class SystemDownloadSite extends SystemRequest
{
  /**
   * These suffixes follow the site name and timestamp to tell the four zip archives apart.
   */
  private static final String S__resources="-resources";
  private static final String S__log="-log";
  private static final String S__tmp="-tmp";
  private static final String S__config="-config";

  public SystemDownloadSite()
  {
    // empty
  }

  public PCollection execute(SimpleRequest req) throws Exception
  {
    CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
    String sitename=param.getLocalStringValue("cbinfo.admin.downloadsitename");
    // Without the "cbinfo.admin.downloadsitename" parameter, the prefix defaults to "download",
    // giving names such as "download-<timestamp>-config.zip".
    if (sitename==null)
      sitename="download";

    String tmpDir=param.getLocalStringValue("cbinfo.imagepath.dir");
    // The timestamp is taken once, so all six files from this call share it even if the clock
    // moves on while the archives are written.
    String date=SystemUtils.iso8601minscompact();

    // Download files

    String downloadConfigFileName=sitename+'-'+date+S__config+".zip";
    String downloadTmpFileName=sitename+'-'+date+S__tmp+".zip";
    String downloadLogFileName=sitename+'-'+date+S__log+".zip";
    String downloadResourcesFileName=sitename+'-'+date+S__resources+".zip";

    // The locale becomes part of the language file names. For example, "en" gives names ending in
    // "-text_en.xml" and "-text_en.properties".
    String locale=param.getLocalStringValue("cbinfo.locale");

    // Archives are written one after another. If one call throws, the later archives and both
    // language exports are not produced.
    MakeZip.zip(param.getLocalStringValue("cbinfo.config.dir"),AdminServletUtils.joinpaths(tmpDir,downloadConfigFileName),true);
    MakeZip.zip(param.getLocalStringValue("cbinfo.temp.dir"),AdminServletUtils.joinpaths(tmpDir,downloadTmpFileName),true);
    MakeZip.zip(param.getLocalStringValue("cbinfo.log.dir"),AdminServletUtils.joinpaths(tmpDir,downloadLogFileName),true);
    MakeZip.zip(param.getLocalStringValue("cbinfo.resources.dir"),AdminServletUtils.joinpaths(tmpDir,downloadResourcesFileName),true);

    // Language files

    String textXmlFileName=sitename+'-'+date+"-text_"+locale+".xml";
    File textXmlFile=new File(AdminServletUtils.joinpaths(tmpDir,textXmlFileName));
    GlobalRessources.getInstance().getLanguageBundle().exportAsXml(textXmlFile);

    String textPropFileName=sitename+'-'+date+"-text_"+locale+".properties";
    File textPropFile=new File(AdminServletUtils.joinpaths(tmpDir,textPropFileName));
    GlobalRessources.getInstance().getLanguageBundle().exportAsProperties(textPropFile);

    // Listing of the created files

    ColumnMetadata[] cm=
    {
      new ColumnMetadata("Description",5),
      new ColumnMetadata("File",5)
    };
    // The list is named after the request's operation name. Its rows repeat the joinpaths results
    // used when writing, in the same order the files were created.
    RowMetadata rm=new RowMetadata(req.getOperationName(),cm);
    RowList rl=rm.createRowList();
    RowListUtils.addRow(rl,new String[] {"Config files",AdminServletUtils.joinpaths(tmpDir,downloadConfigFileName)});
    RowListUtils.addRow(rl,new String[] {"Temporary files",AdminServletUtils.joinpaths(tmpDir,downloadTmpFileName)});
    RowListUtils.addRow(rl,new String[] {"Log files",AdminServletUtils.joinpaths(tmpDir,downloadLogFileName)});
    RowListUtils.addRow(rl,new String[] {"Resource files",AdminServletUtils.joinpaths(tmpDir,downloadResourcesFileName)});
    RowListUtils.addRow(rl,new String[] {"Current consolidated language file (.xml)",AdminServletUtils.joinpaths(tmpDir,textXmlFileName)});
    RowListUtils.addRow(rl,new String[] {"Current consolidated language file (.properties)",AdminServletUtils.joinpaths(tmpDir,textPropFileName)});

    return rl;
  }
}
