/*
 * Runs requests on a pooled server session and returns the response, either as a Request or as XML
 * text. Most overloads build a Request from their input and pass it to one of the two
 * Request-based call methods. A query string is decoded with the cbinfo.url.encoding setting,
 * turned into a Row and wrapped in a SimpleRequest for the given handler and operation. XML text
 * is parsed into an envelope, and the request inside it is taken. The servlet-based paths run init
 * first, which points the global resources at the web application's root directory and reloads
 * them when that directory has changed.
 */
package com.vellatra.cbinfo.session.client;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoFactory;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.pub.JDAFEnvelope;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class Handler
   {
     /**
      * Runs once when the class loads. A failure is printed and swallowed, so loading the class
      * never fails because of it.
      */
     static
      {
        try
         {
           CBInfoFactory.setFactoryClassName(CBInfoFactory.class.getName());
           CBInfoFactory.getInstance();
         }
        catch (Exception e)
         {
           System.out.print("Fatal error initializing CBInfoFactory");
           e.printStackTrace();
         }
      }
     
     
     public Handler()
       {
       }
     
     
     /**
      * Allocates a pooled session, runs the request on it and frees the session id in finally, so
      * the session is released even if executeRequest throws. Unlike the servlet overload, no init
      * step runs first.
      */
     public static  Request call(Request req) throws Exception
       {              
         SessionPool     pool      = null;
         int             sessionId = -1;
         Request         response  = null;


         try
           {
             pool      = GlobalRessources.getInstance().getSessionPool(); 
             sessionId = pool.allocatePooledSession();

             SessionFacade session = pool.getPooledSession(sessionId);

             response = session.executeRequest(req);
           }
         finally
           {
             // pool stays null only if getSessionPool failed; in that case nothing was allocated
             // and nothing is freed.
             if (pool != null) pool.freePooledSession(sessionId);
           }

         return response;
       }

     
     public static Request call(HttpServlet servlet, Request req) throws Exception
       {              
         SessionPool     pool      = null;
         int             sessionId = -1;
         Request         response  = null;


         try
           {
             // init comes before the pool is fetched, so a changed root directory is applied and
             // the resources are reloaded before a session is taken.
             init(servlet);
             pool      = GlobalRessources.getInstance().getSessionPool(); 
             sessionId = pool.allocatePooledSession();

             SessionFacade session = pool.getPooledSession(sessionId);

             response = session.executeRequest(req);
           }
         finally
           {
             if (pool != null) pool.freePooledSession(sessionId);
           }

         return response;
       }

     
     public static Request call(HttpServlet servlet, String handler, String operation, Row inputRow) throws Exception
       {
         // Wraps the Row as the input of a SimpleRequest naming the handler and operation. The
         // servlet call below performs init.
         SimpleRequest  req      = new SimpleRequest(handler, operation);
         Request        response = null;

         req.setInput(inputRow);
         response = call(servlet, (Request)req);

         return response;
       }

     
     public static Request call(HttpServlet servlet, String handler, String operation, URLParam inputParameters) throws Exception
       {
         Request       response = null;

         response = call(servlet, handler, operation, inputParameters.toRow());
         
         return response;
       }


     public static Request call(HttpServlet servlet, String handler, String operation, String queryString) throws Exception
       {
         // init runs here as well because the encoding is read from the global parameters before
         // the Request-based call runs its own init.
         init(servlet);
         CBInfoParam   param             = GlobalRessources.getInstance().getCBInfoParam();
         String        inputEncoding     = param.getLocalStringValue("cbinfo.url.encoding");
         URLParam      inputParameters   = new URLParam(queryString, inputEncoding);
         Request       response          = null;

     
         response = call(servlet, handler, operation, inputParameters);

         return response;
       }

     
     public static Request call(ServletContext servletContext, String handler, String operation, String queryString) throws Exception
       {
         // Uses the context variant of init and the servlet-less call, so this path works where
         // only a ServletContext is available.
         init(servletContext);
         CBInfoParam   param             = GlobalRessources.getInstance().getCBInfoParam();
         String        inputEncoding     = param.getLocalStringValue("cbinfo.url.encoding");
         URLParam      inputParameters   = new URLParam(queryString, inputEncoding);
         Row           row               = inputParameters.toRow();
         SimpleRequest req               = new SimpleRequest(handler, operation);
         Request       response          = null;


         req.setInput(row);
         response = call(req);
         
         return response;
       }

     
     public static Request call(HttpServlet servlet, String xml) throws Exception
       {
         init(servlet);
         // The request is taken from the parsed envelope and executed as is.
         XmlParser      parser = new XmlParser();
         parser.parse(xml);
         JDAFEnvelope   env = parser.getJDAFEnvelope();
         Request        req = env.getRequest();
         Request        response = call(servlet, req);


         return response;
       }


     public static String callReturnXML(HttpServlet servlet, Request req) throws Exception
       {              
         // Reads the XML encoding before running the call. The response is then serialized with a
         // header, without row metadata, in that encoding and with the configured null-value text.
         String      encoding    = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.xml.encoding");
         Request     response    = call(servlet, req);
         XmlBuilder  builder     = new XmlBuilder();
         String      xml         = null;


         builder.setHeader(true, false, null);
         builder.setSuppressRowMetadata(true);
         builder.setEncoding(encoding);
         builder.setNullValue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.output.nullvalue"));
         xml = builder.buildRequest(response);

         return xml;
       }
     
     
     public static String callReturnXML(HttpServlet servlet, String handler, String operation, Row inputRow) throws Exception
       {
         SimpleRequest  req      = new SimpleRequest(handler, operation);
         String         response = null;

         req.setInput(inputRow);
         response = callReturnXML(servlet, (Request)req);

         return response;
       }     
    
     
     public static String callReturnXML(HttpServlet servlet, String handler, String operation, URLParam inputParameters) throws Exception
       {
         String       response = null;
         
         
         response = callReturnXML(servlet, handler, operation, inputParameters.toRow());
         
         return response;
       }
    

     public static String callReturnXML(HttpServlet servlet, String handler, String operation, String queryString) throws Exception
       {
         init(servlet);
         CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
         // Decodes the query string the same way as the call variant, but the result is serialized
         // to XML.
         String invokerCharset = param.getLocalStringValue("cbinfo.url.encoding");
         URLParam inputParameters = new URLParam(queryString, invokerCharset);    
         String response = null;
         
         response =   callReturnXML(servlet, handler, operation, inputParameters);
     
           
         return response;
       }
     

     /**
      * Returns the response as a Request, not XML text. init runs inside call, after the XML has
      * been parsed.
      */
     public static Request callReturnXML(HttpServlet servlet, String xml) throws Exception
       {
         XmlParser      parser   = new XmlParser();
         parser.parse(xml);
         JDAFEnvelope   env      = parser.getJDAFEnvelope();
         Request        req      = env.getRequest();
         Request        response = null;


         response = call(servlet, req);

         return response;
       }
   
     
     /**
      * Performs initial Jdaf initialization steps
      * @param servlet  Current servlet
      * @throws Exception if a severe error occurs
      */
     public static void init(HttpServlet servlet) throws Exception
        {
          GlobalRessources  gres    = GlobalRessources.getInstance();
          // getRealPath("/") gives the filesystem location of the web application root.
          String            dir     = servlet.getServletConfig().getServletContext().getRealPath("/");
          String            curDir  = null;

          
          // Canonicalizing makes equivalent spellings compare equal. For example, "/srv/app/./"
          // and "/srv/app" give the same path, so a reload happens only when the location really
          // differs.
          dir = new File(dir).getCanonicalPath();        
          curDir = gres.getRootDir();
          if (!curDir.equals(dir))
             {
               //Sets the root dir to the web application's location
               gres.setRootDir(dir);
               //Triggers reload of global ressources
               GlobalRessources.getInstance().reloadIfNeeded();             
             }           
        }


     
     /**
      * Performs initial Jdaf initialization steps
      * @param servletContext  Current servlet context
      * @throws Exception if a severe error occurs
      */
     public static void init(ServletContext servletContext) throws Exception
        {
          GlobalRessources gres    = GlobalRessources.getInstance();
          String           dir     = servletContext.getRealPath("/");
          String           curDir  = null;

          
          // As in the servlet variant, the canonical path is compared with the current root, and
          // only a difference triggers setRootDir and a reload.
          dir = new File(dir).getCanonicalPath();        
          curDir = gres.getRootDir();
          if (!curDir.equals(dir))
             {
               //Sets the root dir to the web application's location
               gres.setRootDir(dir);
               //Triggers reload of global ressources
               GlobalRessources.getInstance().reloadIfNeeded();             
             }           
        }
     
     
     /**
      * Performs initial Jdaf initialization steps using an  HttpServletRequest
      * @param servlet  Current servlet
      * @param request  Current request
      * @throws Exception if a severe error occurs
      */
     public static void init(HttpServlet servlet, HttpServletRequest request) throws Exception
        {
          init(servlet);
          // Once the root directory is settled, the host name from the incoming request is passed
          // on to checkAndSetSiteUrl.
          GlobalRessources.getInstance().checkAndSetSiteUrl(request.getServerName());
        }

   }
