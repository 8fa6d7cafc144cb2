/*
 * Accumulates statistics for one named page: request count, error count, total and last elapsed
 * time, last parameters, last exception text and a copy of the last response. Callers add to the
 * totals after each dispatch, and the getters derive rounded and averaged figures from them. Most
 * accessors are synchronized on the instance, so a read sees the count and the elapsed total
 * together. The last response is kept in a PCollectionStack that is configured once in the
 * constructor and replaced on each setLastResponse call.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.session.server.PCollectionStack;
import com.vellatra.jdaf.pcollection.PCollection;

public class PageStats 
   {
     private String          pageName         = null;
     private long            count            = 0L;
     private long            errorCount       = 0L;
     private double          elapsedTime      = 0.0D;
     private double          lastTime         = 0.0D;
     private String          lastParm         = "";
     private String          lastException    = "";
     private long            lastTimestamp    = 0L;
     /**
      * Created with the object and dropped only by finalize, so the null checks below guard
      * against use after that point.
      */
     private PCollectionStack lastResponse     = new PCollectionStack();
     private long            seq              = 0L;


    
     public PageStats(String pageName) throws Exception
       {
         this.pageName = pageName;        
         // Configures the response stack once, before any response is pushed into it.
         this.lastResponse.setRowCountExportThreshold(0L);
         this.lastResponse.setSupressMetatdata(true);
       }
     
     
     protected void finalize() throws Throwable 
        {
          try
            {
              if (lastResponse != null)
                 {
                   lastResponse.clear();
                   lastResponse = null;
                 }
            }
          finally
            {
              super.finalize();    
            }        
        }
     
     
     /**
      * Keys are lower-cased page names, so "Home" and "HOME" map to the same key "home". A null
      * page name throws NullPointerException.
      */
     public static synchronized String constructKey(String pageName)
       {
         return pageName.toLowerCase();
       }
     
     
     public synchronized String getKey()
       {
         return constructKey(pageName);
       }
     
     
     public synchronized long getCount()
       {              
         return count;
       }
     
     
     public synchronized void setCount(long count)
       {
         this.count = count;
         // Any change to count also stamps lastTimestamp with the current wall-clock time in
         // milliseconds. Error and time updates do not change it.
         this.lastTimestamp = System.currentTimeMillis();
       }
     
     
     public synchronized void addCount(long count)
       {
         this.count += count;
         this.lastTimestamp = System.currentTimeMillis();
       }

     
     public synchronized void setSequence(long seq)
       {
         this.seq = seq;
       }
     
     
     public synchronized long getSequence()
       {              
         return seq;
       }
     
     
     public synchronized long getErrorCount()
       {              
         return errorCount;
       }
     
     
     public synchronized void setErrorCount(long count)
       {
         this.errorCount = count;
       }
     
     
     public synchronized void addErrorCount(long count)
       {
         this.errorCount += count;
       }
     
     
     public synchronized double getElapsedTime()
       {              
         // Rounds to four decimals. For example, 1.23456 becomes 12345.6, rounds to 12346, and is
         // divided back to 1.2346.
         return (double)Math.round((elapsedTime * 10000D))/10000D;
       }
     
     public synchronized double getLastTime()
       {              
         return (double)Math.round((lastTime * 10000D))/10000D;
       }     
     
     
     public synchronized double getAvgElapsedTime()
       {
         // A zero count returns 0 instead of dividing, which would give NaN or Infinity. For
         // example, a total of 3.0 over a count of 4 gives 0.75.
         if(count > 0)
           {
             return (double)Math.round((elapsedTime/count*10000D))/10000D;
           }
         else
           {
             return 0D;
           }
       }     
     
     public synchronized void setElapsedTime(double elapsedTime)
       {
         this.elapsedTime = elapsedTime;
       }
     
     
     public synchronized void addElapsedTime(double elapsedTime)
       {
         this.elapsedTime += elapsedTime;
         // lastTime holds only the most recent increment, while elapsedTime keeps the running
         // total.
         this.lastTime = elapsedTime;
       }

     
     public synchronized String getPageName()
       {
         return pageName;
       }
     
     
     public synchronized String getLastParm()
       {              
         return lastParm;
       }
     
     
     public synchronized void setLastParm(String lastParm)
       {
         this.lastParm = lastParm;
       }
     
     
     public String getLastException() 
        {
          return lastException;
        }


     
     public void setLastException(String lastException) 
        {
          this.lastException = lastException;
        }
     
     
     public long getLastTimestamp() 
        {
          return lastTimestamp;
        }
     
     
     public synchronized void setLastResponse(PCollection response) throws Exception
       {
         // The stack is cleared first, so a null response leaves it cleared. Otherwise the new
         // response is pushed after the clear.
         if (this.lastResponse != null)
           {
             this.lastResponse.clear();
             if (response != null)
               {
                 this.lastResponse.push(response);
               }
           }
       }
     
     
     public synchronized String getLastResponseFilename() throws Exception
       {
         if (this.lastResponse != null)
            {
              return this.lastResponse.getFilename(0);
            }

         return null;
       }
     
     
   }
