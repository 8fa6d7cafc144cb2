package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.impl.template.command.TemplateReadCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

/**
 * Uses the template classes directly, without a loader, factory or datasource manager.
 */
public class Test1 {

	public Test1() { super(); }

	public static void main(String[] args) throws Exception{
    
    // average use - no factory etc. needed except endpoint
    Endpoint endp = new TemplateEndpoint();
    ((TemplateEndpoint)endp).setName("test-endpoint");

    // the context is normally built from xmlconfig, but can be hardcoded
    Object context = new TemplateContext(); 

    // create command
    Command cmd = new TemplateReadCommand();
    
    Connection con = endp.createConnection();
    // A null input row is passed to the context's filter and paging.
    Iterator iter = con.createIterator(cmd, context, null);
    while (iter != null && iter.hasNext()) {
      Row r = (Row) iter.next();
      System.out.println(r);
    }
    // The iterator is closed before the connection.
    iter.close();
    con.close();
    
  }

}
