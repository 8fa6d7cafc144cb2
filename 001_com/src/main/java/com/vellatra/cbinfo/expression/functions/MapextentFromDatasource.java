/*
 * Computes a map extent string from all rows that a datasource command returns. The arguments
 * choose the datasource, an optional session whose datasource manager is used instead of the
 * global one, the command and a buffer. The command's iterator feeds SpatialUtil.getBoundingBox,
 * and the resulting envelope is written as "minX minY maxX maxY". The connection and the iterator
 * are opened inside the try block and closed in the finally block.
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
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Envelope;

public class MapextentFromDatasource extends AbstractFunction {

   private String name = "MapextentFromDatasource";

   public String getReturnType() {
      return "java.lang.String";
   }

   public String getName() {
      return name;
   }

   public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
      Connection con = null;
      SpatialIterator iter = null;

      try {
         String datasourceName = null;
         String sessionid = null;
         // These defaults apply when the optional arguments are absent: the command "read" and a
         // buffer of 0.
         String commandName = "read";
         double buffer = 0;

         try {
            datasourceName = (String) parm[0];
            if (parm.length > 1) {
               sessionid = (String) parm[1];
            }
            if (parm.length > 2) {
               commandName = (String) parm[2];
               if (parm.length > 3) {
                  // The buffer must arrive as a Double. Any other type, or a missing first
                  // argument, ends in the usage message.
                  buffer = (Double) parm[3];
               }
            }
         } catch (Exception e) {
            throw new ExprException("Argument error. Usage: datasourcename [,sessionid [,command [, buffer]]]");
         }

         DatasourceManager dm = null;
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
         // Null is passed for the parameters, unlike in MapextentFromDatasource2, which builds a
         // URLParam row.
         iter = (SpatialIterator) con.createIterator(command, context, null);

         SpatialUtil su = new SpatialUtil();
         Envelope env = su.getBoundingBox(iter, buffer);
         // Each double is appended with Java's default formatting. For example, an envelope from
         // (1,2) to (3,4) gives "1.0 2.0 3.0 4.0".
         String mapext = "";
         mapext += env.getMinX();
         mapext += " " + env.getMinY();
         mapext += " " + env.getMaxX();
         mapext += " " + env.getMaxY();

         return mapext;
      } catch (Exception e) {
         throw new ExprException(3, "Error in function '" + name + "'. " + e);
      } finally {
         try {
            // The iterator is closed before the connection it came from. Close errors are ignored,
            // so they never replace the result or the exception already being thrown.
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
