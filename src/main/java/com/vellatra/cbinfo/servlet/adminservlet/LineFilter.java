/*
 * Decides whether a text line contains a filter string, where a leading '!' inverts the result and
 * a leading '=' flips case sensitivity. The constructor parses the prefixes once, in the order
 * '!', '=', then a backslash escape, and picks one of three shared matcher objects; matches()
 * applies that matcher and XORs its answer with the inverse flag. An empty filter, or one left
 * empty after a prefix, matches every line before inversion.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

/** A line filter supports the following operatoers
 *   !<filter>   this operator is an inverter. lines not matching will be included 
 *   =<filter>   This operator makes the filter case-sensetive
 *  
*/

public class LineFilter
{
   // Should only contain the filter string
   protected final String filterstr;
   /**
    * One of the three static matchers below, chosen once in the constructor.
    */
   protected final FilterInterface filter; 
   protected final boolean casesensitive;
   /**
    * Not final: set by a '!' prefix and changeable later through setInverse.
    */
   protected boolean inverse = false;
   
   
   /*---------------------------------------------------------------------------
   |  Constructor
   +--------------------------------------------------------------------------*/

   public LineFilter(String filterstr)
   {
      boolean casesensitive = false;
      
      if(filterstr == null)
         filterstr = "";
      
      // Check for empty filter     
      if(filterstr.length() == 0)
      {
         this.filterstr = null;
         this.casesensitive = false;
         this.filter = nullfilter;
         return;
      }
      // Initial case sensitivity comes from hasUpperCase on the string before any prefix is
      // removed, e.g. "ABC" starts case-sensitive and "def" does not.
      casesensitive = AdminServletUtils.hasUpperCase(filterstr);
      
      // check for !-character 
      assert filterstr.length() > 0; 
      if(filterstr.charAt(0) == '!')
      {
         inverse = true;
         filterstr = filterstr.substring(1);
         
         // A lone "!" keeps the null filter with inverse set, so matches() gives true XOR true and
         // no line passes.
         if(filterstr.length() == 0)
         {
            this.filterstr = null;
            this.casesensitive = false;
            this.filter = nullfilter;
            return;
         }
      }
      
      // check for =-character --> casesensitive
      assert filterstr.length() > 0; 
      if(filterstr.charAt(0) == '=')
      {
         // '=' toggles rather than sets, e.g. "=ABC" starts case-sensitive because of its
         // uppercase letters and ends case-insensitive.
         casesensitive = !casesensitive;
         filterstr = filterstr.substring(1);
         
         if(filterstr.length() == 0)
         {
            this.filterstr = null;
            this.casesensitive = false;
            this.filter = nullfilter;
            return;
         }
      }

      // check for quoted ! or =
      if(   filterstr.length() > 1 &&
            filterstr.charAt(0) == '\\' && 
            (filterstr.charAt(1) == '!' || filterstr.charAt(1) == '='))
      {
         // Only a backslash directly before '!' or '=' is removed; a backslash before any other
         // character stays part of the filter.
         filterstr = filterstr.substring(1);
      }
      assert filterstr.length() > 0;
      
      // all done. Set member variables
      if(!casesensitive)
         filterstr = filterstr.toLowerCase();
         
      this.filterstr = filterstr;
      this.casesensitive = casesensitive;
      // For case-insensitive filters the string was lowered above and the matcher lowers each
      // line, so both sides compare in lower case.
      this.filter = (casesensitive ? casedfilter : caseinsenstivefilter);
   }

   
   /*---------------------------------------------------------------------------
   |  Functionality
   +--------------------------------------------------------------------------*/

   public boolean matches(String line)
   {
      assert line != null;
      // XOR flips the matcher's answer only when the filter is inverted.
      return filter.matches(filterstr,line) ^ inverse;
   }
   
   public boolean isInverted()
   {
      return inverse;
   }
   
   /**
    * Returns this so it can be chained after the constructor; it replaces whatever a '!' prefix
    * set.
    */
   public LineFilter setInverse(boolean inverse)
   {
      this.inverse = inverse;
      return this;
   }
   
   public boolean isCasesensitve()
   {
      return casesensitive;
   }

   /*---------------------------------------------------------------------------
   |  Supporting classes etc.
   +--------------------------------------------------------------------------*/
   
   protected static interface FilterInterface 
   {
      public boolean matches(String filter, String line);
   }
   
   
   /*---------------------------------------------------------------------------
   |  Filters
   +--------------------------------------------------------------------------*/

   protected static FilterInterface nullfilter = new FilterInterface()
   {
      @Override
      public boolean matches(String filter, String line)
      {
         // Used for empty filters; it ignores the filter argument, which is null in that case.
         return true;
      }
   };

   protected static FilterInterface casedfilter = new FilterInterface()
   {
      @Override
      public boolean matches(String filter, String line)
      {
         assert filter != null;
         assert line != null;
         // Plain substring search, so the filter may match anywhere in the line.
         return line.indexOf(filter) >= 0;
      }
   };
   
   protected static FilterInterface caseinsenstivefilter = new FilterInterface()
   {
      @Override
      public boolean matches(String filter, String line)
      {
         assert filter != null;
         assert line != null;
         // Only the line is lowered here; the filter was already lowered in the constructor.
         return line.toLowerCase().indexOf(filter) >= 0;
      }
   };
}
