/*
 * Copies data in two timed stages through a stream file. Export reads the "source" datasource with
 * "select" and writes each row to "streamout"; import reads "streamin" and inserts each row into
 * "dest". Each stage first clears its target, with "drop" on the stream and "delete" on the
 * destination, and both stages share copyDatasource. Datasource definitions and parameters come
 * from two fixed XML file paths, and one static start field serves as the timer for every stage.
 */
package com.vellatra.cbinfo.datasource.impl.stream.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.xml.DocumentCache;

import org.w3c.dom.Document;

public class StreamTest2 {
  private static final String DATASOURCEFILE="C:\\data\\java\\cbinfo\\src\\com\\carlbro\\cbinfo\\datasource\\impl\\stream\\test\\streamtest2_datasources.xml";
  private static final String PARAMETERFILE="C:\\data\\java\\cbinfo\\src\\com\\carlbro\\cbinfo\\datasource\\impl\\stream\\test\\streamtest2_parameters.xml";
  /**
   * Shared by startTimer and stopTimer. Each stage must call startTimer before stopTimer, or the
   * measured time includes earlier stages.
   */
  private static long start = 0;
  
  public static void main(String[] args) throws Exception{
    start = System.currentTimeMillis();
    println("Loading datasources...");
    startTimer();
    DatasourceManager dm = loadDatasources(); 
    println("Loading in "+stopTimer()+" sec.");
    println("Exporting...");
    startTimer();
    int count = exportFromSource(dm);
    println("Exportet "+count+" records in "+stopTimer()+" sec.");
    startTimer();
    println("Importing...");
    count = importToDestination(dm);
    println("Importet "+count+" records in "+stopTimer()+" sec.");
    println("Finished");
  }

  private static void println(String s) {
   System.out.println(s);
  }
  
  private static void startTimer() {
    start = System.currentTimeMillis();
  }

  /**
   * Returns seconds since the last startTimer, so 1250 ms gives 1.25.
   */
  private static double stopTimer() {
    double elapsed = ((double)(System.currentTimeMillis()-start))/1000.0;
    return elapsed;
  }

  /**
   * Parameters must be loaded into the CBInfoParam instance before DocumentCache.getInstance
   * receives it. The datasources node of the cached document is then loaded into a new manager.
   */
  private static DatasourceManager loadDatasources() throws Exception {

    CBInfoParam param = CBInfoParam.getCBInfoInstance();
    param.loadLocalConfiguration(PARAMETERFILE); 
    DocumentCache docCache = DocumentCache.getInstance(param);
    
    Document dsDef = docCache.getDocument(DATASOURCEFILE);
    
    DatasourceManager dm = new DatasourceManager();
    DatasourceLoader loader = new DatasourceLoader();
    loader.load(dm, XMLTools2.getNode(dsDef, "datasources"), null);
    
    return dm;
  }

  public static int exportFromSource(DatasourceManager dm) throws Exception{
    Datasource dsSource = dm.getDatasource("source");
    Datasource dsStreamout = dm.getDatasource("streamout");
    
    dsStreamout.execute("drop",null); // empty the streamfile
    
    int count = copyDatasource(dsSource, "select", dsStreamout,"write");
    return count; 
  }

  public static int importToDestination(DatasourceManager dm) throws Exception{
    Datasource dsSource = dm.getDatasource("streamin");
    Datasource dsStreamout = dm.getDatasource("dest");
    
    dsStreamout.execute("delete",null); // empty the destination
    
    int count = copyDatasource(dsSource, "read", dsStreamout,"insert");
    return count; 
  }


  /**
   * Opens one connection per datasource and iterates the source command without input. It executes
   * the destination command once per row, each in its own begin/commit pair, and returns the
   * number of rows committed. The finally block closes the iterator and both connections even when
   * a copy fails.
   */
  private static int copyDatasource(Datasource dsSource, String commandSource, Datasource dsDest,String commandDest) throws Exception{
    Iterator iter=null;
    int count = 0;
    Connection conSource = null; 
    Connection conDest = null;
    try {
      conSource = dsSource.getEndpoint().createConnection();
      Command read = dsSource.getCommand(commandSource);
      Object contextSource = dsSource.getContext();
  
      conDest = dsDest.getEndpoint().createConnection();
      Command write = dsDest.getCommand(commandDest);
      Object contextDest = dsDest.getContext();
  
      iter = conSource.createIterator(read, contextSource, null);
      while (iter.hasNext()) {
        Row row = (Row)iter.next();
        conDest.beginTransaction();
        conDest.execute(write, contextDest, row);
        conDest.commitTransaction();
        count++;
      }
    } finally {
      if (iter!=null) iter.close();
      // ** closing connections is extremely important
      if (conSource!=null) conSource.close();
      if (conDest!=null) conDest.close();  
    }
    return count;
  }
  
}
