/*
 * Starts or stops XML request logging depending on the operation name: requestlogstart opens a new
 * log, and any other name closes the current one. The jdaf.log.xmllog parameter follows the log
 * list.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.LogList;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Request to start and stop request logging.
 */
public class SystemRequestLogStartStop extends SystemRequest {

  public PCollection execute (final SimpleRequest req) throws Exception {
    if ("requestlogstart".equals(req.getOperationName()))
      startLog();
    else
      stopLog();

    return new Column("");
  }


  private void startLog() throws Exception {
    LogList.Log currentLog = GlobalRessources.getInstance().getXmlLogList().getCurrentLog();
    // Starting while a log is open does nothing, so repeated start requests do not create extra
    // log files.
    if ((currentLog != null) && currentLog.isOpen())
      return;  // a log is already running, do nothing
    LogList.Log log = GlobalRessources.getInstance().getXmlLogList().newLog();
    // The new log's filename is written into the parameter once the log exists.
    GlobalRessources.getInstance().getCBInfoParam().setLocalStringValue("jdaf.log.xmllog", log.getFilename());
  }


  private void stopLog() throws Exception {
    LogList.Log currentLog = GlobalRessources.getInstance().getXmlLogList().getCurrentLog();
    if ((currentLog != null) && currentLog.isOpen()) {
      // The parameter is cleared before the log is closed. Stopping when no log is open does
      // nothing.
      GlobalRessources.getInstance().getCBInfoParam().setLocalStringValue("jdaf.log.xmllog", "");
      currentLog.close();
    }
  }
}
