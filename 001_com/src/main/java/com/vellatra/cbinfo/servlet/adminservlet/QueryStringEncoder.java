package com.vellatra.cbinfo.servlet.adminservlet;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/** Routines for encoding query information were gathered together in one place. */
public class QueryStringEncoder
{
   private QueryStringEncoder() { }
   
   /** Encode a list of name/value pairs such as might come in a web request.
    * @param avps list of name/value pairs.
    * @return formatted list of encoded name value pairs in the URL style
    */
   public static String encode(ArrayList<AVP> avps)
   {
      assert avps!=null;
      return encode(avps.toArray(new AVP[avps.size()]));
   }

   /** Encodes the name/value pairs in +avps+ the same
    * way that a normal HTML form parameter would be encoded
    * @param avps name/value pairs to encode
    * @return formatted encoded name/value pairs with '=' between names and corresponding
    * non-empty values, ampersands ('&') between name/value pairs
    */
   public static String encode(AVP... avps)
   {
      assert avps!=null;
      
      StringBuilder sb = new StringBuilder();
      for (int i=0;i<avps.length;i++)
      {
         if (i>0)
            sb.append('&');
         sb.append(avps[i].getAttribute());
         if (avps[i].getValue()!=null && avps[i].getValue().length()!=0)
         {
            sb.append('=');
            sb.append(URLParamEncoder.encode(avps[i].getValue()));
         }
      }
      return sb.toString();
   }
   
   /** Combine two parameter query string fragments, adding an ampersand if needed
    * @param a The first string fragment to join.  If null, assume empty string.
    * @param b The second string fragment to join. If null, assumed empty string.
    * @return the joined values.  If one of the values is empty, then the result is just
    * the other value.  If both values are non-empty, then the resulting strings are
    * joined together with one ampersand "&" between.
    */
   public static String join(String a, String b)
   {
      if (a==null) a="";
      if (b==null) b="";
      String c = (a.length()==0 || b.length()==0) ? "" : "&";
      return a+c+b;
   }
   
   /** Generates a new query string keeping only the context parameters of the current
    * request, with the parameters in add added or overriding the current ones.
    * @param req user's HttpServletRequest for current page being viewed
    * @param add parameters to add to the output
    * @return a new query string, ready to be appended to a URL.  The full URI is not
    * in the URL, only the query portion is provided.
    */
   public static String genQueryStringWithContext(HttpServletRequest req, AVP... add)
   {
      assert req!=null;
      return genQueryStringWithContext(req, add, (String)null);
   }

   /** The set of parameters to keep from the original parameters when generating a query string with its context. */
   private static final String[] keep = {"tab", "command", "sortcolumn", "filter", "nojquery"};
   /** Used as an array element for status when an element was added to the avps list */
   private static final int ADDED = 1;
   
   /** Generates a new query string keeping only the context parameters of the current
    * request, with the parameters in add added or overriding the current ones and the
    * parameters in delete removed.
    * @param req user's HttpServletRequest for current page being viewed
    * @param add parameters to add to the output, overwriting existing current ones.  These may
    * be null, which means there are none.
    * @param delete parameters to filter from the output entry, e.g. "filter".  May be null.
    * @return a new query string, ready to be appended to a URL.  The full URI is not
    * in the URL, only the query portion is provided.
    */
   public static String genQueryStringWithContext(HttpServletRequest req, AVP[] add, String... delete)
   {
      assert req!=null;

      // Initialize nulls to empty list
      if (add==null) add = new AVP[0];
      if (delete==null) delete = new String[0];
      
      // Construct list of new avps
      ArrayList<AVP> avps = new ArrayList<AVP>();
      byte[] status = new byte[add.length];
      int idx;
      
      // Run through all original parameters and include some of them in the set of keeps
      Enumeration<String> params = req.getParameterNames();
      while (params.hasMoreElements())
      {
         String param = params.nextElement();
         if (findstring(keep, param) &&
             !findstring(delete, param))
         {
            // If one of the added parameters, use added value
            if ((idx=findavp(add, param))>=0)
            {
               if (status[idx]==0)
               {
                  avps.add(add[idx]);
                  status[idx] = ADDED;
               }
               // Ignore the current value
               continue;
            }
            // Otherwise use the current value
            avps.add(new AVP(param, req.getParameter(param)));
         }
      }

      // Process the remaining requested additions (not already present above)
      for (int i=0;i<add.length;i++)
      {
         if (status[i]==0)
         avps.add(add[i]);
      }
      return encode(avps);
   }

   /** Generates a new query string which is a copy of the current one, with the parameters
    * in add added or overriding the current ones.
    * @param req user's HttpServletRequest for current page being viewed
    * @param add parameters to add to the output, overwriting existing current ones.  These may
    * be null, which means there are none.
    * @return a new query string, ready to be appended to a URL.
    */
   public static String genNewQueryString(HttpServletRequest req, AVP... add)
   {
      return genNewQueryString(req, add, (String[])null);
   }
   
   /** Generates a new query string which is a copy of the current one, with the delete parameters
    * filtered from that list.  Otherwise the same values are passed on.
    * @param req user's HttpServletRequest for current page being viewed
    * @param delete parameters to filter from the output entry, e.g. "filter"
    * @return a new query string, ready to be appended to a URL.
    */
   public static String genNewQueryStringDelete(HttpServletRequest req, String... delete)
   {
      assert req!=null;
      return genNewQueryString(req, (AVP[])null, delete);
   }
   
   public static String genNewQueryString(HttpServletRequest req, AVP[] add, String... delete)
   {
      assert req!=null;

      // Initialize nulls to empty list
      if (add==null) add = new AVP[0];
      if (delete==null) delete = new String[0];
      
      // Construct list of new avps
      ArrayList<AVP> avps = new ArrayList<AVP>();
      byte[] status = new byte[add.length];
      int idx;
      
      // Run through all original parameters and include all that are not deleted
      Enumeration<String> params = req.getParameterNames();
      while (params.hasMoreElements())
      {
         String param = params.nextElement();
         if (findstring(delete, param))
            continue;

         // If one of the added parameters, use added value
         if ((idx=findavp(add, param))>=0)
         {
            if (status[idx]==0)
            {
               avps.add(add[idx]);
               status[idx] = ADDED;
            }
            // Ignore the current value
            continue;
         }
         // Otherwise use the current value
         avps.add(new AVP(param, req.getParameter(param)));
      }

      // Process the remaining requested additions (not already present above)
      for (int i=0;i<add.length;i++)
      {
         if (status[i]==0)
            avps.add(add[i]);
      }
      return encode(avps);
   }
   
   /** Scans the avps for key, returns index if found.
    */
   private static int findavp(AVP[] avps, String key)
   {
      assert avps!=null;
      assert key!=null;
      for (int i=0;i<avps.length;i++)
      {
         if (key.equals(avps[i].getAttribute()))
            return i;
      }
      return -1;
   }

   // Scan a list of strings, look for an exact match
   private static boolean findstring(String[] arr, String key)
   {
      assert arr!=null;
      assert key!=null;
      for (int i=0;i<arr.length;i++)
      {
         if (key.equals(arr[i]))
            return true;
      }
      return false;
   }
}
