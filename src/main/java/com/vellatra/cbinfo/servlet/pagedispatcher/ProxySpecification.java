/*
 * Holds the target of a proxied call: a service URL, an HTTP method and an expression flag. All
 * three are fixed at construction, since there are no setters.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

public class ProxySpecification 
   {
     private String  serviceUrl  = null;
     private String  httpMethod  = "get";
     private boolean isExpression= false;
     
     
     /**
      * With only a URL, the method stays "get" and isExpression stays false.
      */
     public ProxySpecification(String serviceUrl)
        {
          this.serviceUrl = serviceUrl;
        }
     

     public ProxySpecification(String serviceUrl,String httpMethod,boolean isExpression)
        {
          this.serviceUrl   = serviceUrl;
          this.httpMethod   = httpMethod;
          this.isExpression = isExpression;
        }
     

     public String getServiceUrl()
        {
          return serviceUrl;
        }

     
     public String getHttpMethod()
        {
          return httpMethod;
        }


     
     public boolean isExpression()
        {
          return isExpression;
        }

     
   }
