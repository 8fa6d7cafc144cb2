/*
 * Decides line by line whether a text is used, honoring conditional blocks opened by
 * [if:PREDICATE] or {{if:PREDICATE}} and closed by [endif] or {{endif}}. A boolean stack of up to
 * 100 levels records whether the current block is active. Each if pushes its predicate combined
 * with the enclosing level, each endif pops, and any other line is used exactly when the top of
 * the stack is true. Predicates are evaluated against the parameters given at construction, and
 * reset starts a fresh text.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.TextGuardInterface;

public class ParamGuard implements TextGuardInterface
{
  ParamAdapter paramAdapter=null;
  /**
   * useText is the stack and index its top. Index -1 means the stack is empty, and a line then
   * counts as used.
   */
  boolean[] useText=new boolean[100];
  int index=-1;

  public ParamGuard(CBInfoParam param) throws Exception 
  {
     paramAdapter=new ParamAdapter(param);
     reset();
  }

  public boolean use(String text) throws Exception
  {
     try
     {
        String s = text.toLowerCase();
        // The endif test comes first, so a line containing both markers only closes a block.
        if (s.indexOf("[endif]") >= 0 || s.indexOf("{{endif}}") >= 0)
        {
           pop();
           return false;
        }
        int offset = -1;
        int start = s.indexOf("[if:");
        int stop = -1;
        if (start >= 0)
        {
           // The bracket form finds its end with closingBracket, so a predicate may contain
           // brackets; the brace form ends at the first "}}".
           stop = closingBracket(s, start + 4);
           offset = 4;
        } else
        {
           start = s.indexOf("{{if:");
           if (start >= 0)
           {
              stop = s.indexOf("}}", start + 5);
              offset = 5;
           }
        }
        // A line without a complete if marker is an ordinary line and follows the current block.
        if (start < 0 || stop < 0 || stop <= start - 5)
        {
           return look();
        } else
        {
           // An if line pushes its predicate's result combined with the enclosing block, and is
           // itself never used. A value is always pushed, so the matching endif keeps the nesting.
           boolean flag = look();
           try
           {
              Predicate usePredicate = new Predicate(text.substring(start + offset, stop));
              flag = flag && usePredicate.evaluate(paramAdapter);
           } finally
           {
              push(flag);
           }
           return false;
        }
     } catch (Exception e)
     {
        // On any error the line is logged and counted as used. If the predicate failed, the
        // finally above has already pushed the enclosing block's value.
        new JdafLogger(ParamGuard.class).error("Error evaluating expression: "+text +". " + e);
        return true;
     }
   }

   /**
    * Leaves a single true on the stack, so text outside any block is used.
    */
   public void reset()
   {
      index = -1;
      push(true);
   }

   private void push(boolean b)
   {
      // The stack holds at most 100 levels; a push on a full stack stores nothing.
      if(index<useText.length-1)
      {
         index++;
         useText[index]=b;
      }
   }
   
   private boolean pop()
   {
      // An endif on an empty stack returns true and leaves index at -1.
      boolean b=true;
      if(index<useText.length&&index>=0)
      {
         b=useText[index];
         index--;
      }
      return b;
   }

   // The index of the ']' matching an opening bracket, skipping nested pairs; -1 if none.
   private static int closingBracket(String s, int from)
   {
      // For "[if: x in [1,2]] text", scanning from after "[if:", the inner '[' raises depth and
      // its ']' lowers it again, so the outer ']' is returned.
      int depth = 0;
      for (int i = from; i < s.length(); i++)
      {
         if (s.charAt(i) == '[')
         {
            depth++;
         } else if (s.charAt(i) == ']')
         {
            if (depth == 0) return i;
            depth--;
         }
      }
      return -1;
   }

   private boolean look()
   {
      boolean b=true;
      if(index<useText.length&&index>=0)
      {
         b=useText[index];
      }
      return b;
   }
}
