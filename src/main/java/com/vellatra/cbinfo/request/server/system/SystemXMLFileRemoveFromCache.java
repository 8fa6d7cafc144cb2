/*
 * Returns the XML file named in the first input column, without includes, via
 * SystemXMLFile.readXmlFile, which then removes that file's entry from the shared document cache.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemXMLFileRemoveFromCache extends SystemRequest
{

  public PCollection execute(SimpleRequest req)  throws Exception
  {
    String file=req.getInput().toRow().column(0).toString();
    return new Column(SystemXMLFile.readXmlFile(file, false, true));
  }

}
