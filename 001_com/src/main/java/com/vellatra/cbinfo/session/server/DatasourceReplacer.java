/*
 * Expands tags of the form [datasource:Name.Command] in a text by running the named command on the
 * named datasource and splicing its string result in place of the tag. Each tag is looked up
 * through the DatasourceManager, and a connection is opened from the datasource's endpoint and
 * closed after the call. The expanded text then passes to an optional next replacer, so replacers
 * can be chained.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.xml.TextReplacerInterface;

/******************************************************************************
 * Replaces [datasource:Name.Command] with the response for the datasource.   *
 *****************************************************************************/
public class DatasourceReplacer implements TextReplacerInterface {
  private DatasourceManager dm = null;
  private TextReplacerInterface next = null;
  
  public DatasourceReplacer(DatasourceManager dm) {
    this.dm = dm;
  }

  public DatasourceReplacer(DatasourceManager dm, TextReplacerInterface next) {
    this(dm);
    this.next = next;
  }
  
  public String replace(String oldText) throws Exception {
    if (oldText == null) {
      return null;
    }
    
    String text = oldText;
    int from = 0;
    
    // At most ten tags are handled per call. The search starts at from, which moves only past tags
    // without a dot, so text produced by a replacement is searched again. For example,
    // "111[datasource:aa.bb]222" gives start 3, stop 20, name "aa" and command "bb".
    for (int i=0; i<10; i++) {
      int start = text.indexOf("[datasource:", from);
      // Closing bracket after the tag start
      int stop = text.indexOf("]", start);
      if (start < 0 || stop < 0) {
        break;
      }
      
      String datasourceText = text.substring(start+12, stop);
      int pos = datasourceText.indexOf(".");
      
      // A tag with no dot, or one that starts with a dot, is left in the text and skipped.
      if (pos > 0) {
        String datasource = datasourceText.substring(0, pos);
        String command = datasourceText.substring(pos+1);
        
        datasource = datasource.trim();
        command = command.trim();
        
        Datasource ds = dm.getDatasource(datasource);
        // An unknown datasource or command fails the whole call rather than leaving the tag in
        // place.
        if (ds == null) {
          throw new Exception("Datasource '" + datasource + "' not found");
        }

        Command c = ds.getCommand(command);
        if (c == null) {
          throw new Exception("Command '" + command + "' not supported for datasource '" + datasource + "'");
        }
        
        Endpoint endpoint = ds.getEndpoint();
        Object context = ds.getContext();
        
        Connection con = endpoint.createConnection();
        String connectionString;
        try {
          connectionString = (String) con.execute(c, context, null);
        } finally {
          con.close();
        }
        
        // The whole tag, including both brackets, is replaced by the result cast to String.
        text = text.substring(0, start) +
               connectionString + 
               text.substring(stop+1);
      } else {
        from = stop + 1;
      }
    }
  
    if (next == null) {
      return text;
    } else {
      return next.replace(text);
    }
  }
  
  public static void main(String[] args) throws Exception {
    DatasourceReplacer dr = new DatasourceReplacer(null);
    System.out.println(dr.replace("111[datasource:aa.bb][datasource:cc.dd]222"));
  }
}
