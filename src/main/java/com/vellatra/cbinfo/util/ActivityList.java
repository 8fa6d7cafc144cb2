/*
 * Keeps a thread-safe list of activity records that can be found by the request context they
 * belong to. Every method locks the list object, and readers get an iterator over a snapshot
 * instead of the live list.
 */
package com.vellatra.cbinfo.util;

import java.util.Iterator;
import java.util.Vector;

import javax.ws.rs.container.ContainerRequestContext;

public class ActivityList
{
   private Vector<ActivityRecord> vec = new Vector<ActivityRecord>();
   
   public synchronized void add(ActivityRecord r)
   {
      if (this.vec != null)
      {
         if (r != null)
         {
            this.vec.add(r);
         }
      }
   }

   public synchronized ActivityRecord getByRequestContext(ContainerRequestContext requestContext)
   {
      if (this.vec != null)
      {
         for (ActivityRecord rec : this.vec)
         {
            // Compares by identity, so only the exact context object stored on a record matches,
            // and the first match wins.
            if (requestContext == rec.getRequestContext())
            {
               return rec;
            }
         }
      }
      
      return null;
   }

   public synchronized void remove(ActivityRecord r)
   {
      if (r != null)
      {
         // The record's context is cleared even when the record is not in the list.
         r.setRequestContext(null);
      }
      if (this.vec != null)
      {
         if (r != null)
         {
         this.vec.remove(r);
         }
      }
   }
   
   public synchronized Iterator<ActivityRecord> getIterator()
   {
      if (this.vec != null)
      {
         @SuppressWarnings("unchecked") Vector<ActivityRecord> vec2 = (Vector<ActivityRecord>)this.vec.clone(); 
         // Iterates a copy, so adds and removes made after this call don't show up in it.
         return vec2.iterator();
      }
      else
      {
         return null;
      }
   }
   
}
