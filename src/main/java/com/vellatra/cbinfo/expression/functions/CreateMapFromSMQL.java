/*
 * Builds one or more dynamic layers from SMQL expressions and returns the map image reference,
 * with legend and scalebar references appended when they are present. Arguments after the profile
 * and sessionid are either "layer:smql" definitions, numbered as dynamiclayer/smql,
 * dynamiclayer1/smql1 and so on, or key=value map parameters. The target number and pcolid come
 * from the calling expression's value row. Sessions created here are tracked through newSession
 * and tempSourceSessionId and removed in finally; a caller's session is kept.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.session.server.SessionState;

//CreateMapFromSMQL("profile", "sessionid" [, "dynamic_table:smqlExpression"...] [, "parameter name=parameter value"...])

public class CreateMapFromSMQL extends AbstractCreateMap
{

  /**
   * With the loop starting at PARM_COUNT - 1, the length check requires at least one layer or
   * parameter argument after profile and sessionid.
   */
  private static final int PARM_COUNT = 3;

  public CreateMapFromSMQL()
  {
    this.name = "CreateMapFromSMQL";
  }

  @Override
  public String evaluateString(Object[] parm, ValueInterface valueInterface) throws ExprException
  {
    if (parm.length < PARM_COUNT)
      throw new ExprException("Error in function '" + this.name + "'. Wrong number of arguments. "
          + "Usage: profile, dynamiclayer, sessionid, savename [, parm1, parm2, parm3, ...]");

    String sessionId = null;
    boolean newSession = false;
    String tempSourceSessionId = null;

    try
    {
      SessionState jdafSessionState = SessionManager.getInstance().getCurrentSessionState();

      URLParam p = new URLParam();
      p.set("map_legend_status", "off");
      p.set("map_scalebar_status", "off");
      p.set("map_reference_status", "off");
      p.set("mapext", "lastcreatedlayer");
      p.set("append", "false");
      p.set("profile", getParm(parm, 0, ""));

      // When getParm returns null, this call creates its own session and uses it as both target
      // and source.
      sessionId = getParm(parm, 1, null);

      if (sessionId == null)
      {
        CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(),
            false);
        newSession = true;
        sessionId = ses.getSessionId();
      }

      p.set("sessionid", sessionId);

      // Fixed before newsession can replace sessionid, so layers are read from the original
      // session.
      String sourceSessionId = sessionId;
      p.set("sourcesessionid", sourceSessionId);

      // Missing columns fall back to targetnumber "0" and an empty pcolid.
      Row inputRow = ValueInterfaceUtil.createRow(valueInterface);
      p.set("targetnumber", inputRow.columnExists("targetnumber") ? inputRow.column("targetnumber").toString() : "0");
      p.set("pcolid", inputRow.columnExists("pcolid") ? inputRow.column("pcolid").toString() : "");

      int count = 0;
      // Starts at index 2, right after profile and sessionid.
      for (int i = PARM_COUNT - 1; i < parm.length; i++)
      {
        String parameter = (String) parm[i];
        // Any argument with non-empty text after its first colon is treated as a layer, even if it
        // also contains "=". Only the part between the first and second colons is kept, so "a:b:c"
        // gives layer "a" with smql "b".
        String[] layerParts = parameter.split(":");
        if(layerParts != null && layerParts.length > 1) //SMQL-EXPRESSION
        {
          String dynlayer = null;
          String smql = "";

          if (layerParts != null && layerParts.length > 0)
            dynlayer = layerParts[0].trim();
          if (layerParts != null && layerParts.length > 1)
            smql = layerParts[1].trim();

          // A blank SMQL after trimming is skipped without using up a number.
          if (dynlayer == null || smql.equals(""))
            continue;

          // The first layer is unsuffixed, then 1, 2 and so on. For example, "roads:x" followed by
          // "lakes:y" sets dynamiclayer, smql, dynamiclayer1 and smql1.
          String suffix = count == 0 ? "" : (count + "");

          p.set("dynamiclayer" + suffix, dynlayer);
          p.set("smql" + suffix, smql);

          count++;

        } else //KEY-VALUE-PAIR
        {
          // split("=") drops trailing empty strings, so "k=" sets k to "", "k=a=b" sets k to "a",
          // and a key that is empty is skipped.
          String[] keyValue = parameter.split("=");

          String key = null;
          String value = "";
          if (keyValue != null && keyValue.length > 0)
            key = keyValue[0];
          if (keyValue != null && keyValue.length > 1)
            value = keyValue[1];
          if (key == null || key.equals(""))
            continue;
          p.set(key, value);
        }
      }

      if (StringUtil.isTrue(p.getString("newsession")))
      {
        // If this call already created the session, that session becomes the source and is
        // recorded for removal, while a second new session becomes the target.
        if (newSession)
          tempSourceSessionId = sessionId;
        CBInfoServerSession ses = CBInfoSessionManager.getInstance().createSession(new CBInfoServerSession(),
            false);
        newSession = true;
        sessionId = ses.getSessionId();
        p.set("sessionid", sessionId);
      }

      Row row = p.toRow();

      CompositeRequest compReq = new CompositeRequest(JDAFRequestConst.SEMANTICS_NONE);
      compReq.setName("composite");

      SimpleRequest req = new SimpleRequest("session", "add-dynamiclayer-from-smql");
      req.setInput(row);
      compReq.add(req);

      SimpleRequest req1 = new SimpleRequest("map", "get-map-data");
      req1.setName("MapRequest");
      req1.setInput(row);
      compReq.add(req1);

      jdafSessionState.getRequestManager().execute(compReq, null);

      PCollection out = compReq.getRequest("MapRequest").getOutput();

      String imgUrl = null;
      if (out != null && out != null && out.isRow())
      {
        // Parts are joined with ";" in the order img, legend, scalebar, each one only if its
        // column exists, for example "m.png;l.png;s.png".
        Row resultRow = out.toRow();
        imgUrl = resultRow.column("img").toString();
        if (resultRow.getMetadata().columnExist("legend"))
          imgUrl = imgUrl + ";" + resultRow.column("legend");
        if (resultRow.getMetadata().columnExist("scalebar"))
          imgUrl = imgUrl + ";" + resultRow.column("scalebar");
      }

      return imgUrl;
    }
    catch (Exception e)
    {
      ExprException e2 = new ExprException(3, "Error in function '" + this.name + "'. " + e);
      // The cause's stack trace is copied so logs point at where the failure happened.
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
    finally
    {
      if (sessionId != null)
        try
        {
          if (newSession)
            // Don't delete session chosen by user
            CBInfoSessionManager.getInstance().removeSession(sessionId);
        }
        catch (Exception e2)
        {
        }
      // The temporary source session is removed in its own try, so a failure removing the target
      // does not stop this removal.
      if (tempSourceSessionId != null)
        try
        {
          CBInfoSessionManager.getInstance().removeSession(tempSourceSessionId);
        }
        catch (Exception e2)
        {
        }
    }

  }
}
