/*
 * Reads observer definitions from an XML configuration file and registers them with an
 * ObserverManager. load checks that the file exists, takes the parsed document from the
 * DocumentCache, registers the event and class attributes of each observer element, then stores
 * the cached document version on the manager. Each class is instantiated by name through the
 * manager, so it needs a default constructor and must implement ObserverInterface.
 */
package com.vellatra.cbinfo.global.observer;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: Observer Loader</p>
 */

public class ObserverLoader {

  private static final JdafLogger logger = new JdafLogger(ObserverLoader.class);

  private void println(String s) {
    logger.info(s);
  }

  private static final String EVENT = "event";
  private static final String CLASS = "class";
  

  /**
   * Default constructor
   */
  public ObserverLoader() {
  }


  /**
   * Load events
   *
   * @param om      Observer manager
   * @param docCache Document cache
   * @param configFile Observer configuration file
   * @exception Exception
   */
  public synchronized void load(ObserverManager om, DocumentCache docCache, String configFile) throws Exception {

    try {
      // does the file exists?
      boolean omFileExists = (new File(configFile)).exists();

      // A missing file is only logged, and the manager keeps its current observers and version.
      if (omFileExists) {
        println("Loading observers from '" + configFile + "'");
        Document config = docCache.getDocument(configFile);
        loadObservers(om, config);
        om.setVersion(docCache.getDocumentVersion(configFile));
      }
      else {
        println("No observer configuration file '" + configFile + "'");
      }
    }
    catch (Exception e) {
      // Failures from the cache or the version lookup are rethrown with the cause attached.
      throw new Exception("Error loading observer definitions. " + e, e);
    }

  }

  /**
   * Load observers
   *
   * @param om Observer manager
   * @param config Configuration Document object
   * @exception Exception
   */
  private void loadObservers(ObserverManager om, Node config) throws Exception {

    NodeList nl = XMLTools2.getNodeList(config, "//observer");

    for (int i=0; nl != null && i < nl.getLength(); i++) {
      // Each entry has its own try, so a bad entry, such as one with a missing attribute or an
      // unloadable class, is logged and the rest still register.
      try {
        Node n = nl.item(i);

        // event
        String event = XMLTools2.getAttribute(n, EVENT);
        if (event == null || event.equals("")) {
          throw new Exception("Attribute \"" + EVENT + "\" missing in observer #" + i);
        }

        // class / observer
        String observerClassName = XMLTools2.getAttribute(n, CLASS);
        if (observerClassName == null || observerClassName.equals("")) {
          throw new Exception("Attribute \"" + CLASS + "\" missing in observer #" + i);
        }

        // register observer
        om.registerObserver(event, observerClassName);
      }
      catch (Exception e) {
        println("Error loading observer. " + e);
      }
    }

  }
}
