/*
 * Computes a map extent string from a datasource query filtered by extra key=value arguments, and
 * falls back to a given default extent. The session id, datasource name and command are required;
 * the default extent and the extra pairs are optional. All of them go into a URLParam, whose row
 * is handed to the command's iterator. The bounding box of the returned rows is then formatted as
 * "minX minY maxX maxY".
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vividsolutions.jts.geom.Envelope;

public class MapextentFromDatasource2 extends AbstractCreateMap {

   /**
    * Minimum number of arguments: session id, datasource name and command.
    */
   private static final int PARM_COUNT = 3;
   
   public MapextentFromDatasource2() {
      name = "MapextentFromDatasource2";
   }

   @Override
   public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
      if (parm.length < PARM_COUNT) {
         throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. "+
               "Usage: sessionid, datasourcename, command, defaultextent [, 'parm=...' ['parm=...' ..]]");
      }
      Connection con = null;
      SpatialIterator iter = null;

      try {
         String datasourceName = null;
         String sessionid = null;
         String commandName = "read";
         String defaultExtent = null;
         // There is no buffer argument here, so the buffer stays 0 for every call.
         double buffer = 0;

         try {
            sessionid = (String) parm[0];
            datasourceName = (String) parm[1];
            commandName = (String) parm[2];
            if (parm.length > 3) {
               defaultExtent = (String) parm[3];
            }
         } catch (Exception e) {
            throw new ExprException("Argument error. Usage: sessionid, datasourcename, command, defaultextent [, 'parm=...' ['parm=...' ..]]");
         }
         
         
         // The fixed arguments are set first under sessionid, datasource and command. Extra pairs
         // that use the same keys are set after them.
         URLParam p = new URLParam();
         p.set("sessionid", sessionid);
         p.set("datasource", datasourceName);
         p.set("command", commandName);

         // parameter 0, 1, 2, 3 is already handled: sessionid, datasourcename, command, defaultextent
         // The other parameters are 'key=value' pairs used by the command
         for (int i = 4; i < parm.length; i++) {
            String s = (String) parm[i];
            // The argument is split on '='. So "zoom=5" sets zoom to "5", "flag" sets flag to "",
            // "=x" has an empty key and is skipped, and "a=b=c" keeps only "b" as the value.
            String s2[] = s.split("=");
            String key = null;
            String value = "";
            if ((s2 != null) && (s2.length > 0)) {
               key = s2[0];
            }
            if ((s2 != null) && (s2.length > 1)) {
               value = s2[1];
            }
            if ((key != null) && (!key.equals(""))) {
                  p.set(key, value);
            }
         }

         DatasourceManager dm = null;
         // A null first argument selects the global datasource manager instead of a session's
         // manager.
         if (sessionid != null) {
            CBInfoSessionManager sm = CBInfoSessionManager.getInstance();
            CBInfoServerSession ses = sm.getSession(sessionid);
            dm = ses.getDatasourceManager();
         } else {
            dm = GlobalRessources.getInstance().getDatasourceManager();
         }

         Datasource ds = dm.getDatasource(datasourceName);
         con = ds.createConnection();
         Object context = ds.getContext();
         Command command = ds.getCommand(commandName);
         iter = (SpatialIterator) con.createIterator(command, context, p.toRow());

         // A null iterator, or one with no rows, returns the default extent. That value is null
         // when no fourth argument was given.
         if (iter == null) {
            return defaultExtent;
         }
         
         if (!iter.hasNext()) {
            return defaultExtent;
         }
         
         SpatialUtil su = new SpatialUtil();
         Envelope env = su.getBoundingBox(iter, buffer);
         // The default extent is also returned when the bounding box comes back null.
         String mapext = defaultExtent;
         if (env != null) {
            mapext = ""+env.getMinX();
            mapext += " " + env.getMinY();
            mapext += " " + env.getMaxX();
            mapext += " " + env.getMaxY();
         }
         
         return mapext;
      } catch (Exception e) {
         throw new ExprException(3, "Error in function '" + name + "'. " + e);
      } finally {
         try {
            // The iterator and then the connection are closed on every path, and close errors are
            // ignored.
            if (iter != null) {
               iter.close();
               iter = null;
            }
            if (con != null) {
               con.close();
               con = null;
            }
         } catch (Exception e) {
         }
      }
   }
}
