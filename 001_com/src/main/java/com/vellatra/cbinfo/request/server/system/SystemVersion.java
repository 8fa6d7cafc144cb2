/*
 * Builds a two-column name/value table that describes the running installation for an admin view.
 * execute creates the row metadata, then appends rows in a fixed order: duplicate-jar warnings
 * first (only when found), then version strings, configured locales, SRS codes, encodings, config
 * file paths, external tool paths, and finally OS and JVM details. Most values come from keys in
 * the parameter object of the GlobalRessources singleton. Others come from Java system properties
 * and the Runtime. The RowList itself is returned as the request's PCollection.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.global.JDAFConst;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemVersion extends SystemRequest
{
    @Override
    public PCollection execute(SimpleRequest req) throws Exception
    {
      
      // Every row added below is a two-element String array, so each array's order must match
      // these columns: name first, value second.
      ColumnMetadata[] cm = { new ColumnMetadata("Name", 5),  
                              new ColumnMetadata("Value", 5) };


      // The table takes the request's operation name as its label, so the result is tagged with
      // whichever operation invoked this class.
      RowMetadata rm = new RowMetadata(req.getOperationName(),cm);
      RowList rl = rm.createRowList();

      String custLangFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.lang.customtext");
      // The custom text setting is a base name without extension; it counts as present if either
      // the .properties or the .xml variant exists. When neither exists, the displayed value
      // becomes the base name with " (file missing)" appended, and that string is what the "Custom
      // text" row shows.
      if (!(new File(custLangFile + ".properties")).exists() && !(new File(custLangFile + ".xml")).exists()) custLangFile = custLangFile + " (file missing)";

      // duplicateJar counts regular .jar files in WEB-INF/lib whose lower-cased name starts with
      // the prefix, and reports true only for two or more; e.g. "cbinfo.jar" plus "CBInfo-old.jar"
      // triggers this warning row, while a single match adds nothing.
      if (SystemUtils.duplicateJar("cbinfo"))
        RowListUtils.addRow(rl, new String [] {"CBINFO jars", "WARNING  *** Possible duplicate CBINFO lib. Please check the jar files (lib) ***" });
      if (SystemUtils.duplicateJar("jdaf"))
        RowListUtils.addRow(rl, new String [] {"JDAF jars", "WARNING  *** Possible duplicate LDAF lib. Please check the jar files (lib) ***" });

      // The base version and its date are joined with ", " into one value cell.
      RowListUtils.addRow(rl, new String [] {"SpatialMap version", GlobalRessources.getInstance().getBaseVersion()+", "+GlobalRessources.getInstance().getBaseVersionDate() });
      RowListUtils.addRow(rl, new String [] {"JDAF version", JDAFConst.version });
      RowListUtils.addRow(rl, new String [] {"CBINFO version", CBInfoConst.version });
      RowListUtils.addRow(rl, new String [] {"Locale", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.locale") });
      RowListUtils.addRow(rl, new String [] {"Fallback locale", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.locale.fallback") });
      RowListUtils.addRow(rl, new String [] {"Default data SRS", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs") });
      RowListUtils.addRow(rl, new String [] {"Default map SRS", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.map.srs") });
      RowListUtils.addRow(rl, new String [] {"Std. html encoding", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.html.encoding") });
      RowListUtils.addRow(rl, new String [] {"Std. xml encoding", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.xml.encoding") });
      RowListUtils.addRow(rl, new String [] {"Std. url encoding", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding") });
      // Unlike the neighbouring rows, this value is not read from a parameter key; it is whatever
      // getCBInfoXml returns.
      RowListUtils.addRow(rl, new String [] {"Parameters", GlobalRessources.getInstance().getCBInfoXml() });
      RowListUtils.addRow(rl, new String [] {"Modules", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.modules") });
      RowListUtils.addRow(rl, new String [] {"Datasources", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.datasources") });
      RowListUtils.addRow(rl, new String [] {"Custom text", custLangFile});
      RowListUtils.addRow(rl, new String [] {"Renderer", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.exe") });
      RowListUtils.addRow(rl, new String [] {"Converter", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.exe") });
      RowListUtils.addRow(rl, new String [] {"Transformer", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.transformer.exe") });
      RowListUtils.addRow(rl, new String [] {"Projection lib", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.projlib") });

      RowListUtils.addRow(rl, new String [] {"OS Name", System.getProperty("os.name") });
      RowListUtils.addRow(rl, new String [] {"OS Architecture", System.getProperty("os.arch") });

      RowListUtils.addRow(rl, new String [] {"Tomcat version", GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("tomcat.version") });

      RowListUtils.addRow(rl, new String [] {"Java Runtime", System.getProperty("java.runtime.name") });
      RowListUtils.addRow(rl, new String [] {"Java Version", System.getProperty("java.runtime.version") });
      RowListUtils.addRow(rl, new String [] {"JVM architecture", System.getProperty("sun.arch.data.model") + " bits" });
      // maxMemory is the most heap the JVM will try to use, not its current usage, so this row
      // shows the configured limit.
      RowListUtils.addRow(rl, new String [] {"JVM memory", AdminServletUtils.roundToMegabyte(Runtime.getRuntime().maxMemory()) + " MB" });

      RowListUtils.addRow(rl, new String [] {"Java VM Version", System.getProperty("java.vm.version") });
      
      return rl;
    }

}
