/*
 * Holds key/value pairs from XML as a two-column table with columns "key" and "value". Each
 * element child of the table node becomes one row, taken from its key and value attributes. A
 * file-backed table is re-read from the document cache on every getRowList whenever the cached
 * document version differs from the one last loaded. A node-backed table is loaded once.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.DocumentCache;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KvpXmlFileTable extends RowListTable {

  private static final String VALUE = "value";
  private static final String KEY   = "key";

  private String        filename        = null;
  private boolean       isLoaded        = false;
  private long          documentVersion = -1;

  private DocumentCache docCache        = null;

  /**
   * No file and no cache here, so getRowList skips reloading; calling reload() without arguments
   * on this instance would dereference the null cache.
   */
  public KvpXmlFileTable(Node tableNode) throws Exception {
    super();
    filename = null;
    docCache = null;
    reload( tableNode);
  }

  public KvpXmlFileTable(DocumentCache docCache, String filename) throws Exception {
    super();
    this.filename = filename;
    this.docCache = docCache;
    reload();
  }

  @Override
  public RowList getRowList() throws Exception
  {
    if (filename != null) {
      reload();
    }
    return super.getRowList();
  }

  public void reload() throws Exception
  {
    long vers = docCache.getDocumentVersion(filename);
    // The !isLoaded test forces the first load even if the cache reports the initial version -1.
    if ( documentVersion != vers || !isLoaded) {
      // The previous table contents are removed before the rows are rebuilt.
      remove();
      Document doc = docCache.getDocument(filename);
      Node tableNode = XMLTools2.getNode(doc, "*");
      reload(tableNode);
      // The version is recorded only after a successful load, so a failed load is retried on the
      // next call.
      documentVersion = docCache.getDocumentVersion(filename);
    }
  }

  public void reload(Node node) throws Exception {

    RowMetadata rm = new RowMetadata(0);
    rm.add(new ColumnMetadata(KEY, 5));
    rm.add(new ColumnMetadata(VALUE, 5));
    setRowMeta( rm);
    RowList rl = super.getRowList();

    NodeList textNL = XMLTools2.getElementChildNodes( node);
    // A null child list leaves the table with its columns but no rows.
    for (int i = 0; textNL != null && i < textNL.getLength(); i++) {
      Row r = rl.createRow();
      Node n = textNL.item(i);
      String key = XMLTools2.getAttribute(n, KEY);
      String value = XMLTools2.getAttribute(n, VALUE);

      r.column(KEY).set(key);
      r.column(VALUE).set( value);

    }
    isLoaded = true;

  }
}
