package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEEndpoint;
import com.vellatra.cbinfo.datasource.impl.arcsde2.command.SDE2AbstractCommand;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeError;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeVersion;

public class SDE2Util {
  
  public static final String COMMAND_INSERT = "insert";
  
  /**
   * Uddrager EsriSDE exception info til en (java) Exception
   */
  public static Exception extractSDEError(SeException e) {
    // Builds "<message>. Code: .. Message: .. Description: .. Ext.code: .. Ext.message: ..",
    // keeping e as the cause.
    SeError err = e.getSeError();
    
    StringBuilder sb = new StringBuilder();
    sb.append(e.getMessage()).append(". ");
    
    sb.append("Code: ").append(err.getSdeError());
    sb.append(" Message: ").append(err.getSdeErrMsg());
    sb.append(" Description: ").append(err.getErrDesc());
    sb.append(" Ext.code: ").append(err.getExtError());
    sb.append(" Ext.message: ").append(err.getExtErrMsg());
    
    Exception newExp = new Exception(sb.toString(), e);
    // Copies the SDE stack trace so the new exception points at the failing SDE call, not at this
    // helper.
    newExp.setStackTrace(e.getStackTrace());
    
    return newExp;
  }
  
  /**
   * Finder den rigtige version
   * Den mest indre version (command) vinder altid
   * Er der ikke angivet version på et command, anvendes den version der er angivet på datasourcen (context)
   * Er der ikke angivet version på command eller context, anvendes endpointets version
   * Versionen kan være en fast værdi eller evaluere ud fra indata
   */
  public static SeVersion evaluateVersion(SDE2Context context, SeConnection seConn, SDE2AbstractCommand command, Row inputParameters) throws Exception {
    SeVersion version = null;
    
    SDE2Version versionObj = command.getVersion();
    
    if (versionObj == null) {
      // command version was not set, try context version
      versionObj = context.getVersion();
    }
    
    String versionString = "";
    
    if (versionObj == null) {
      // command version was not set and context version was not set
      // use Endpoint version
      versionString = ((SDEEndpoint) context.getEndpoint()).getVersion();
    } else {
      // use the version set either at the command or context level
      versionString = versionObj.getValue(inputParameters);
    }
    
    // A null or empty string means no version. Null is also returned when nothing matches, and the
    // first match wins if several do.
    if (versionString != null && !versionString.equals("")) {
      // okay, now use the versionString in the SDE call
      String where = "name='" + escapeSql(getVersionName(versionString)) + "' and owner='" + escapeSql(getVersionOwner(versionString, seConn)) + "'";
      SeVersion[] seVersions = seConn.getVersionList(where);
      if (seVersions != null && seVersions.length > 0) {
        version = seVersions[0];
      }
    }
    
    return version;
  }
  
  // doubles single quotes so the value can be used inside a quoted SQL literal
  private static String escapeSql(String value) {
    // Null passes through; otherwise e.g. it's becomes it''s.
    if (value == null) {
      return null;
    }
    
    return value.replace("'", "''");
  }
  
  /**
   * The owner is the text before the first dot, e.g. "sde.edit" gives "sde". Without a dot the
   * connection user is the owner.
   */
  private static String getVersionOwner(String version, SeConnection seConn) throws Exception {
    if (version != null) {
      String versionOwner = null;
      
      if (version.contains(".")) {
        versionOwner = version.substring(0, version.indexOf("."));
      } else {
        if (seConn == null) {
          throw new Exception("Can't get the version owner from the SDE connection (no connection)");
        }
        
        versionOwner = seConn.getUser();
      }
      
      return versionOwner;
    } else {
      throw new Exception("Can't get the version owner (no version information)");
    }
  }
  
  /**
   * The name is the text after the first dot, e.g. "a.b.c" gives "b.c". Without a dot it is the
   * whole string, and null gives null.
   */
  private static String getVersionName(String version) throws Exception {
    String versionName = null;
    
    if (version != null) {
      if (version.contains(".")) {
        versionName = version.substring(version.indexOf(".") + 1);
      } else {
        versionName = version;
      }
    }
    
    return versionName;
  }
}
