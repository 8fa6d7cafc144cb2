/*
 * Implements SFSEndpoints. It lists every child element of the endpoints elements in the SFS
 * configuration file as an in-memory row list. Each row holds the element's id, name and
 * description attributes, and its element name as the type. The configuration path and document
 * cache are the same ones SFSDatasources uses. An optional filter argument selects rows through a
 * FilterIterator.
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
 * SFSEndpoints([<filter>]);
 * 
 */
public class SFSEndpoints extends AbstractDatasourceFunction
{
  /**
   * These names are used both as XML attribute names and as result column names; TYPE is only a
   * column.
   */
  private static final String NAME="name";
  private static final String ID="id";
  private static final String DESCRIPTION="description";
  private static final String TYPE="type";
  private static final String SFSENDPOINTS="sfsendpoints";
  
  public SFSEndpoints()
  {
    super("SFSEndpoints");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    // No validate call is made; the only argument read is an optional filter at position 0.
    try
    {
      String filter = null;
      if (parm != null && parm.length > 0) filter = (String)parm[0];
      String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.sfs.config");
      // A missing configuration file raises an error before the document cache is consulted.
      if (!new java.io.File(sfsConfigFile).exists()) throw new Exception("SFS configfile '" + sfsConfigFile + "' does not exist.");
      RowMetadata rm = new RowMetadata(0);
      rm.add(new ColumnMetadata(ID, 5));
      rm.add(new ColumnMetadata(NAME, 5));
      rm.add(new ColumnMetadata(DESCRIPTION, 5));
      rm.add(new ColumnMetadata(TYPE, 5));
      Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(sfsConfigFile);
      // Only direct children of an endpoints element are matched, whatever their tag.
      NodeList nl = XMLTools2.getNodeList(doc, "//endpoints/*");
      RowList rl = rm.createRowList(SFSENDPOINTS);
      for (int i = 0; nl != null && i < nl.getLength(); i++)
      {
        Node n = nl.item(i);
        String id = XMLTools2.getAttribute(n, ID);
        String name = XMLTools2.getAttribute(n, NAME);
        String description = XMLTools2.getAttribute(n, DESCRIPTION);
        // The type column holds the element's tag name, so different endpoint kinds are told apart
        // by their tag.
        String type = n.getNodeName();
        Row r = rl.createRow();
        // Columns whose attribute is absent stay unset.
        if (id != null) r.column(ID).set(id);
        if (name != null) r.column(NAME).set(name);
        if (description != null) r.column(DESCRIPTION).set(description);
        if (type != null) r.column(TYPE).set(type);
      }
      // An unfiltered result is spatial with no geometry column. A filtered one wraps a
      // non-spatial MEMIterator in a FilterIterator built from the trimmed predicate text.
      if (filter == null) return new MEMSpatialIterator(rl, null, true);
      else return new FilterIterator(new MEMIterator(rl, true), new Predicate(filter.trim()));
    }
    catch(Exception e) { return throwException(null, e); }
  }
	
}//class
