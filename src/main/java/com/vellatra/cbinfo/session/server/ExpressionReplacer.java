/*
 * Replaces up to ten [expression:...] placeholders in a text with the value of the enclosed string
 * expression. Each expression is evaluated against the parameters given at construction, and the
 * result is then passed on to the next replacer of the chain when there is one.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.xml.TextReplacerInterface;

public class ExpressionReplacer implements TextReplacerInterface
{
   private TextReplacerInterface next=null;
   private ParamAdapter paramAdapter=null;
   
   public ExpressionReplacer(JDAFParam param, TextReplacerInterface next) 
   {
      paramAdapter=new ParamAdapter(param);
      this.next=next;
   }

   public String replace(String oldText, String source) throws Exception
   {
      if(oldText==null)return null;

      String text=oldText;
      int from = 0;
      // At most ten placeholders are handled per call. After a replacement the search restarts at
      // the same offset, so text produced by an expression is scanned again.
      for(int i = 0; i < 10;i++)
      {
         int start = text.toLowerCase().indexOf("[expression:", from);
         if(start<0)break;
         // The first ']' ends the expression, so an expression can't itself contain ']'. For
         // "a[expression:x]" start is 1, stop becomes 14 and value is "x".
         int stop = text.substring(start+12).indexOf("]");
         if(stop<0)break;
         stop=stop+start+12;
         String value = text.substring(start+12,stop);
         if(value!=null&&value.length()>0)
         {
            StringExpression expr = new StringExpression(value);
            value = expr.evaluate(paramAdapter);
            text = text.substring(0,start) + value + text.substring(stop+1);
         } else
         {
            // An empty "[expression:]" stays in the text and the search resumes after it.
            from = stop + 1;
         }
      }
      if(next!=null)
      {
         return next.replace(text,source);
      }
      return text;
   }
}
