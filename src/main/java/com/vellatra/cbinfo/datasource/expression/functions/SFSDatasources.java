/*
 * Implements SFSDatasources. It lists the table datasources declared in the SFS configuration file
 * as an in-memory row list. The file path comes from the cbinfo.sfs.config parameter, and the
 * parsed document is fetched through the global document cache. Each tabledatasource element
 * yields one row holding its id, name and description, plus the id of the element two levels above
 * it as the endpoint. An optional filter argument turns the result into a FilterIterator over the
 * same rows.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**************************************************************************
 * SFSDatasources([<filter>]);
 * 
 */
public class SFSDatasources extends AbstractDatasourceFunction
{
  /**
   * These names serve both as the XML attribute names that are read and as the column names of the
   * result.
   */
  private static final String NAME="name";
  private static final String ID="id";
  private static final String DESCRIPTION="description";
  private static final String ENDPOINT="endpoint";
  private static final String SFSDATASOURCES="sfsdatasources";
  
  public SFSDatasources()
  {
    super("SFSDatasources");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 0, "[filter]");
    try
    {
      String filter = null;
      if (parm != null && parm.length > 0) filter = (String)parm[0];
      String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.sfs.config");
      // A missing configuration file is reported before any parsing is attempted.
      if (!new java.io.File(sfsConfigFile).exists()) throw new Exception("SFS configfile '" + sfsConfigFile + "' does not exist.");
      RowMetadata rm = new RowMetadata(0);
      // All four result columns are declared with type code 5.
      rm.add(new ColumnMetadata(ID, 5));
      rm.add(new ColumnMetadata(NAME, 5));
      rm.add(new ColumnMetadata(DESCRIPTION, 5));
      rm.add(new ColumnMetadata(ENDPOINT, 5));
      Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(sfsConfigFile);
      NodeList nl = XMLTools2.getNodeList(doc, "//tabledatasource");
      RowList rl = rm.createRowList(SFSDATASOURCES);
      // A null node list yields an empty result instead of an error.
      for (int i = 0; nl != null && i < nl.getLength(); i++)
      {
        Node n = nl.item(i);
        String id = XMLTools2.getAttribute(n, ID);
        String name = XMLTools2.getAttribute(n, NAME);
        String description = XMLTools2.getAttribute(n, DESCRIPTION);
        // The endpoint is taken from the grandparent element's id attribute.
        Node endpointNode = XMLTools2.getNode(n, "../..");
        String endpoint = XMLTools2.getAttribute(endpointNode, ID);
        // The row is filled in place after createRow; there is no separate add call here.
        Row r = rl.createRow();
        // A missing attribute leaves its column unset and does not stop the row.
        if (id != null) r.column(ID).set(id);
        if (name != null) r.column(NAME).set(name);
        if (description != null) r.column(DESCRIPTION).set(description);
        if (endpoint != null) r.column(ENDPOINT).set(endpoint);
      }
      // Without a filter, the rows are returned as a MEMSpatialIterator with no geometry column.
      // With a filter, the trimmed filter text becomes a Predicate applied over a plain
      // MEMIterator.
      if (filter == null) return new MEMSpatialIterator(rl, null, true);
      else return new FilterIterator(new MEMIterator(rl, true), new Predicate(filter.trim()));
    }
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
