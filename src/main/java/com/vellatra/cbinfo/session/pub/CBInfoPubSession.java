/*
 * Represents one client session record: application and session ids, client IP, a timestamp,
 * expired and invalid flags, an optional principal and a cached set of permissions. toRow and set
 * convert the record to and from a Row created by a factory shared by all instances. set keeps
 * current values for absent or null columns. getSfsPermissions refreshes the permission set at
 * most once per 60 seconds. It uses a wildcard set when permissions are disabled, or fetches the
 * set from SFS for the session id.
 */
package com.vellatra.cbinfo.session.pub;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.CBInfoSessionFactory;
import com.vellatra.cbinfo.request.server.SFSHandler;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;

import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.HashSet;

public class CBInfoPubSession
   {
     private static final JdafLogger logger = new JdafLogger(CBInfoPubSession.class);
     
     
     public static final int TIMESTAMP_IS_CREATETIME = 0; //The timestamp is the time when the session was created
     public static final int TIMESTAMP_IS_LASTUSED   = 1; //The timestamp is the last time the session was used (an operation was performed on it)
     
     
     /**
      * Shared by all instances and created by the first constructor call. toRow relies on it to
      * build the row.
      */
     static                  CBInfoSessionFactory fac = null;
     
     String                  applicationId    = null;     //Web application identifier
     String                  sessionId        = null;     //Session identifier
     Timestamp               timestamp        = null;     //Timestamp when the session was created or timestamp of the last operation (see TIMESTAMP_IS_...)
     String                  ipAddr           = null;     //ip address of the client
     boolean                 expired          = false;    //A session is marked expired when it has been removed
     boolean                 invalid          = false;    //A session is marked invalid when an operation performed on it fails
     private CBInfoPMPrincipalInterface cbPmPrincipal   = null;     //A principal from the DB Permission Manager
     private HashSet<String> sfsPermissions   = null;     //Permissions fetched from SFS
     private long            sfsPermissionTimestamp = 0L; //Timestamp when the last permission check to SFS was performed 


     
     
     public CBInfoPubSession()
       {
          this.timestamp = new Timestamp(System.currentTimeMillis());
          if (this.fac == null)
            {
              this.fac = new CBInfoSessionFactory();
            }
          

          this.sfsPermissions = new HashSet<String>();
          // Since sfsPermissionTimestamp starts at 0, the first getSfsPermissions call always
          // refreshes and replaces this set.
          this.sfsPermissions.add("*"); //Default permits everything
       }
     
     
     public CBInfoPubSession(Row row)
       {
          // Runs the default constructor first, so fields missing from the row keep their
          // defaults, such as the creation timestamp.
          this();
          set(row);
       }
     
     
     public void remove()
       {
         // Clears the identity fields and leaves the session marked expired but not invalid. The
         // principal and permissions are left unchanged.
         this.applicationId = null;
         this.sessionId     = null;
         this.timestamp     = null;
         this.ipAddr        = null;
         this.expired       = true;
         this.invalid       = false;
       }
     
     
     public String getApplicationId()
       {
         return applicationId;
       }


     public void setApplicationId(String applicationId)
       {
         this.applicationId = applicationId;
       }


     public void setIpAddr(String ipAddr)
       {
         this.ipAddr = ipAddr;
       }


     public String getIpAddr()
       {
         return ipAddr;
       }


     public void setSessionId(String sesId)
       {
         this.sessionId = sesId;    
       }


     public String getSessionId()
       {
         return this.sessionId;
       }

     
     public void setTimestamp(Timestamp timestamp)
       {
         this.timestamp = timestamp;
       }


     public Timestamp getTimestamp()
       {
         return timestamp;
       }

     
     public void setExpired(boolean expired)
       {
         this.expired = expired;
       }


     public boolean isExpired()
       {
         return this.expired;
       }

     
     public void setInvalid(boolean invalid)
       {
         this.invalid = invalid;
       }


     public boolean isInvalid()
       {
         return this.invalid;
       }

     
     public Row toRow()
       {
         // Columns are written by lower-case name into a row built by the shared factory, and set
         // reads the same six names back.
         Row           r    = fac.createsSessionRow();

         
         r.column("applicationid").set(applicationId);
         r.column("sessionid").set(sessionId);
         r.column("ipaddr").set(ipAddr);
         r.column("timestamp").set(timestamp);
         r.column("invalid").set(invalid);
         r.column("expired").set(expired);

         return r;
       }

     
     public void set(Row r)
       {
         // A null row changes nothing. Each field falls back to its current value when its column
         // is absent or null.
         if (r != null)
           {
             applicationId  = getColString(r, "applicationid", applicationId); 
             sessionId      = getColString(r, "sessionid", sessionId);
             ipAddr         = getColString(r, "ipaddr", ipAddr);
             timestamp      = getColTimestamp(r, "timestamp", timestamp);
             invalid        = getColBoolean(r, "invalid", invalid);
             expired        = getColBoolean(r, "expired", expired);
           }
       }
     
      
     /**
      * Returns the column text only when the row is non-null, its metadata has the column and the
      * value is not null; otherwise the default comes back. The int, double, timestamp and boolean
      * variants below make the same three checks.
      */
     protected String getColString(com.vellatra.jdaf.pcollection.Row r, String columnName, String defaultValue)
       {
        if (r != null && r.getMetadata().columnExist(columnName))
          {
           com.vellatra.jdaf.pcollection.Column c = r.column(columnName);
           if (c != null && !c.isNull())
             {                
               return c.toString();
             }
           else
             {
               return defaultValue;
             }
          }
        else
          {
            return defaultValue;
          }
      }
   
      protected int getColInt(com.vellatra.jdaf.pcollection.Row r, String columnName, int defaultValue)
        {
         if (r != null && r.getMetadata().columnExist(columnName))
           {
            com.vellatra.jdaf.pcollection.Column c = r.column(columnName);
            if (c != null && !c.isNull())
              {                
                return c.toInt();
              }
            else
              {
                return defaultValue;
              }
           }
         else
           {
             return defaultValue;
           }
       }
      
      protected double getColDouble(com.vellatra.jdaf.pcollection.Row r, String columnName, double defaultValue)
        {
         if (r != null && r.getMetadata().columnExist(columnName))
           {
            com.vellatra.jdaf.pcollection.Column c = r.column(columnName);
            if (c != null && !c.isNull())
              {                
                return c.toDouble();
              }
            else
              {
                return defaultValue;
              }
           }
         else
           {
             return defaultValue;
           }
       } 
              
      protected Timestamp getColTimestamp(com.vellatra.jdaf.pcollection.Row r, String columnName, Timestamp defaultValue)
        {
         if (r != null && r.getMetadata().columnExist(columnName))
           {
            com.vellatra.jdaf.pcollection.Column c = r.column(columnName);
            if (c != null && !c.isNull())
              {                
                return c.toTimestamp();
              }
            else
              {
                return defaultValue;
              }
           }
         else
           {
             return defaultValue;
           }
       }

      protected boolean getColBoolean(com.vellatra.jdaf.pcollection.Row r, String columnName, boolean defaultValue)
        {
         if (r != null && r.getMetadata().columnExist(columnName))
           {
            com.vellatra.jdaf.pcollection.Column c = r.column(columnName);
            if (c != null && !c.isNull())
              {                
                return c.toBoolean();
              }
            else
              {
                return defaultValue;
              }
           }
         else
           {
             return defaultValue;
           }
       }

     
      
      public void setPrincipal(CBInfoPMPrincipalInterface cbPmPrincipal) 
         {
           this.cbPmPrincipal      = cbPmPrincipal;
           // Resetting the timestamp to 0 makes the next getSfsPermissions call refresh instead of
           // returning this null set.
           this.sfsPermissions     = null;
           this.sfsPermissionTimestamp = 0L; //Forces a new check of permissions again  
         }

      
      public CBInfoPMPrincipalInterface getPrincipal()
         {
           return this.cbPmPrincipal;
         }

      
      public HashSet<String> getSfsPermissions() throws Exception
         {
            // With a stamp set 30,000 ms ago, the cached set is returned. At 60,001 ms or more a
            // refresh runs, and a stamp of 0 always refreshes.
            boolean doCheck = (System.currentTimeMillis() - this.sfsPermissionTimestamp) > 60000L; //Check every 60 seconds
            if(doCheck)
               {
                 // The enabled setting is read only when a refresh is due, so this session sees a
                 // change in it at its next refresh.
                 if (!StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.permissions.enabled")))
                    {
                      this.sfsPermissionTimestamp = System.currentTimeMillis();
                      // A fresh set is built on each disabled refresh, so a null left by a failed
                      // SFS check is replaced here.
                      this.sfsPermissions     = new HashSet<String>();
                      this.sfsPermissions.add("*"); //Permits everything when permissions are disabled
                    }
                 else
                    {
                      try
                        {
                           // The timestamp is set before the SFS call, so after a failure the null
                           // result is returned from the cache until the next refresh is due 60
                           // seconds later.
                           this.sfsPermissionTimestamp = System.currentTimeMillis();
                           this.sfsPermissions         = SFSHandler.getSFSPermissions(sessionId);
                        }
                      catch(FileNotFoundException fnfe)
                        {
                          logger.notice("Unable to connect to SFS, probably not running.");
                          this.sfsPermissions         = null;
                        }
                      catch(Exception e)
                        {
                          logger.error(e);
                          this.sfsPermissions         = null;
                        }
                    }
               }
            
            // Callers can receive null after a failed SFS lookup, besides the wildcard set or the
            // fetched set.
            return this.sfsPermissions;
         }
      
   }
