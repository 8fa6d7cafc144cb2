/*
 * Holds one activity's category, text, optional request context and start time, along with a
 * sequential id.
 */
package com.vellatra.cbinfo.util;

import javax.ws.rs.container.ContainerRequestContext;

public class ActivityRecord
{
   private static long counter = 0;
   private long id = 0l;
   private ContainerRequestContext requestContext = null; 
   private String category = null;
   private String text = null;
   private long startTime = 0l;
   
   public ActivityRecord(ContainerRequestContext requestContext, String category, String text)
   {
      this(category, text);
      this.requestContext = requestContext;
   }
   
   public ActivityRecord(String category, String text)
   {
      synchronized (ActivityRecord.class)
      {
         // The counter is static and shared by all records, so the class lock keeps two
         // constructors from taking the same id; ids start at 0.
         this.id = counter++;
      }
      this.text = text;
      this.category = category;
      // Null text or category becomes an empty string, so these getters never return null.
      if (this.text == null)
      {
         this.text = "";
      }
      if (this.category == null)
      {
         this.category = "";
      }
      this.startTime = System.currentTimeMillis();
   }

   public long getId()
   {
      return this.id;
   }
   
   public ContainerRequestContext getRequestContext()
   {
      return requestContext;
   }

   public void setRequestContext(ContainerRequestContext requestContext)
   {
      this.requestContext = requestContext;
   }
   
   public String getText()
   {
      return this.text;
   }

   public long getStartTime()
   {
      return this.startTime;
   }

   public double getElapsedTimeinSec()
   {
      // Milliseconds since construction divided by 1000; for example, 1500 ms gives 1.5.
      return ((double)(System.currentTimeMillis() - startTime))/1000d;
   }

   public String getCategory()
   {
      return this.category;
   }
         
}
