/*
 * Registered as "mapfile-datasource", this command builds the text fragment that points a map file
 * at the raster data. The directory comes from the context's endpoint and the file name from the
 * context.
 */
package com.vellatra.cbinfo.datasource.impl.raster.command;

import com.vellatra.cbinfo.datasource.impl.raster.RASTERConnection;
import com.vellatra.cbinfo.datasource.impl.raster.RASTERContext;
import com.vellatra.cbinfo.datasource.impl.raster.RASTEREndpoint;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.jdaf.pcollection.PCollection;

public class RASTERMapserverConStrCommand extends RASTERCommand{
	
	public RASTERMapserverConStrCommand() throws Exception{
          super("mapfile-datasource");
	}
	
	public Object execute(RASTERConnection cn, RASTERContext context, PCollection input) throws Exception{
          String result = null;

          RASTEREndpoint raster = (RASTEREndpoint)context.getEndpoint();
          String directory = raster.getDirectory();
          String fileName = context.getFilename();

          // In tile-index mode the data is a shapefile whose path FileNames builds from the
          // directory and the file name with its extension dropped and ".shp" appended. That path
          // is quoted inside <tileindex>, and <tileitem> gives the context's tile column. Both
          // lines end with a newline.
          if (context.isTileIndex())
          {
            String tileindex = FileNames.getFilename(directory, FileNames.getNameWithoutExtension(fileName), ".shp");
            result = "<tileindex>'" + tileindex + "'</tileindex>\n";
            
            result += "<tileitem>" + context.getTileColumn() + "</tileitem>\n";
          }
          else
          {
            // Otherwise the file path is used as given; the <data> element is not followed by a
            // newline, so the options string comes right after it.
            String filename = FileNames.getFilename(directory, fileName, null);
            result = "<data>" + filename + "</data>";
          }
          
          // Both branches end with the context's processing options and a closing newline.
          result += context.getMapserverProcessingOptionXMLString() + "\n";
          
          return result;
	}
  
}
