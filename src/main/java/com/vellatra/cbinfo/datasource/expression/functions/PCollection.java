/*
 * Turns a pcollection saved in a server session into a spatial iterator. Arguments are read
 * positionally, with defaults for any that are missing or of the wrong type. The session is found
 * either by an explicit id or from a row built from the current value interface. The saved
 * collection must be a Row or a RowList. A single Row is wrapped into a one-row RowList so that
 * MEMSpatialIterator always receives a list.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

/**************************************************************************
 * PCollection(savename[, saveposition]);
 * 
 */
public class PCollection extends AbstractDatasourceFunction
{
  public PCollection()
  {
    super("pcollection");
  }
  
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 1, "savename [saveposition[, pcolid[, sessionid, [geometrycolumn]]]]");
    try
    {
      String savename = (String)parm[0];
      // Each optional argument is used only when it is present and of the expected type. Otherwise
      // position defaults to 0, pcolid and sessionid to null, and the geometry column to
      // "shape_wkt".
      double saveposition = parm.length > 1 && parm[1] instanceof Double ? ((Double)parm[1]).doubleValue() : 0;
      String pcolid = parm.length > 2 && parm[2] instanceof String ? (String)parm[2] : null;
      String sessionid = parm.length > 3 && parm[3] instanceof String ? (String)parm[3] : null;
      String geometrycolumn = parm.length > 4 && parm[4] instanceof String ? (String)parm[4] : "shape_wkt";
      // An empty string for sessionid or pcolid counts as absent, so it falls back to the default
      // lookup.
      if (sessionid != null && sessionid.equals("")) sessionid = null;
      if (pcolid != null && pcolid.equals("")) pcolid = null;      
      CBInfoServerSession ses = null;
      // Without an explicit session id, the session is located from a row built from the caller's
      // value interface.
      if (sessionid == null)
      {
        Row r = ValueInterfaceUtil.createRow(v);
        ses = CBInfoSessionManager.getCBInfoSession(r);
      }
      else
      {
        ses = CBInfoSessionManager.getCBInfoSession(sessionid);
      }
      // The position is truncated to int, so 2.7 becomes 2.
      com.vellatra.jdaf.pcollection.PCollection pcol = ses.getPCollection(savename, (int)saveposition, pcolid);
      if (pcol == null) throw new Exception("No pcollection '" + savename + "' available");
      if (!pcol.isRowList() && !pcol.isRow()) throw new Exception("The pcollection must be a Row or RowList");
      String geoCol = geometrycolumn;
      RowList rl = null;
      if (pcol.isRowList())
      {
        rl = pcol.toRowList();
      }
      else
      {
        // A single Row gets a new RowList from its own metadata and is added to it as the only
        // element.
        rl = pcol.toRow().getMetadata().createRowList();
        rl.add(pcol.toRow());
      }
      // If the named geometry column is missing from the list's metadata, null is passed, so the
      // iterator is built without a geometry column.
      if (!rl.metadata().columnExist(geoCol)) geoCol = null;
      SpatialIterator iter = new MEMSpatialIterator(rl, geoCol, true);
      return iter;
    } 
    catch(Exception e) { throwException(null, e); }
    // Reached only when throwException returns normally instead of throwing.
    return null;
  }
	
}//class
