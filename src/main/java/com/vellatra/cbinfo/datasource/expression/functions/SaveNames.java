/*
 * Implements SaveNames. It lists the save names held by a server session, each with its
 * pcollection element count, as an in-memory iterator. The session is chosen by an explicit id
 * argument or, if there is none, from a row built from the current value interface.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

/**************************************************************************
 * SaveNames([<sessionid>])
 * 
 */
public class SaveNames extends AbstractDatasourceFunction
{
  /**
   * These are the two result column names.
   */
  private static final String ELEMENTCOUNT = "elementcount";
  private static final String SAVENAME = "savename";
  
  public SaveNames()
  {
    super("savenames");
  }
	
  @Override
  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
  {
    validate(parm, 0, "[sessionid]");
    try
    {
      String sessionid = null;
      // The session id is used only if the first argument is a String. Unlike PCollection, an
      // empty string is passed on as given.
      if (parm != null && parm.length > 0 && parm[0] instanceof String) sessionid = (String)parm[0];
      CBInfoServerSession ses = null;
      if (sessionid == null)
      {
        Row r = ValueInterfaceUtil.createRow(v);
        ses = CBInfoSessionManager.getCBInfoSession(r);
      }
      else
      {
        ses = CBInfoSessionManager.getCBInfoSession(sessionid);
      }
      Vector savenames = ses.getSaveNames();
      RowMetadata rm = new RowMetadata(0);
      rm.add(new ColumnMetadata(SAVENAME, 5));
      // The savename column uses type code 5 and elementcount uses type code 3.
      rm.add(new ColumnMetadata(ELEMENTCOUNT, 3));
      RowList rl = rm.createRowList();
      // The Vector is cast to Vector<String> without a check, so a non-String element fails inside
      // the loop.
      for (String n : (Vector<String>)savenames)
      {
        Row r = rl.createRow();
        r.column(SAVENAME).set(n);
        // Each count is looked up in the session separately by its save name.
        r.column(ELEMENTCOUNT).set(ses.getPCollectionElmCount(n));
      }
      Iterator iter = new MEMIterator(rl, true);
      return iter;
    } 
    catch(Exception e) { throwException(null, e); }
    // Reached only when throwException returns normally instead of throwing.
    return null;
  }
	
}//class
