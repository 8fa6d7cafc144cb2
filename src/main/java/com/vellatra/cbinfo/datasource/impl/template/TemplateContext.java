/*
 * Datasource context holding a fixed in-memory row list with columns id and text. createData
 * builds the list in both constructors after the superclass is set up, and getData returns that
 * same list on every call.
 */
package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Node;

public class TemplateContext extends StandardDatasourceContext {
  private RowList data = null;
  
  
	public TemplateContext() throws Exception {
    super();
    createData();
	}
	
	
  /**
   * 
   * @param xmlConfig Can be null
   * @param endpoint Can be null
   * @throws Exception
   */
	public TemplateContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		super(xmlConfig, endpoint);
    createData();
	}
  
  public RowList getData() {
    return data;
  }

  /**
   * Replaces data with a new list and creates two rows through it, with ids 1 and 2.
   */
  private void createData() {
    RowMetadata rm = new RowMetadata(0);
    rm.add(new ColumnMetadata("id", 4));
    rm.add(new ColumnMetadata("text", 5));
    data  = rm.createRowList();
    
    Row r = data.createRow();
    r.column("id").set(1);
    r.column("text").set("Hello World");

    r = data.createRow();
    r.column("id").set(2);
    r.column("text").set("Hello World - again");
  }

}
