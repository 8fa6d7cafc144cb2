/*
 * Returns the row list of cached XPath expressions held by XMLTools2; the request input is not
 * read.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemXpaths extends SystemRequest
{


  public PCollection execute(SimpleRequest req)  throws Exception
  {        
    return XMLTools2.getCachedXpathExprRowList();
  }


}
