package com.tormeria.lib.util;

public class Pluralize
{
   private Pluralize() {}

   /** Returns plural with 's' ending, adding value and space.
    */
   public static String plural_s(long value, String base)
   {
      return value + " " + plural_s(base, value);
   }

   /** Returns plural with 'ies' ending, adding value and space.
    */
   public static String plural_ies(long value, String base)
   {
      return value + " " + plural_ies(base, value);
   }

   /** Returns singular or plural, adding value and space.
    */
   public static String plural(long value, String singular, String plural)
   {
      return value + " " + plural(singular, plural, value);
   }

   /** Returns current plural of 'is/are', adding value and space.
    */
   public static String plural_is(long value)
   {
      return value + " " + plural("is", "are", value);
   }

   /** Returns current plural of 'has/have', adding value and space.
    */
   public static String plural_has(long value)
   {
      return value + " " + plural("has", "have", value);
   }

   /** Returns 'is' or 'are' depending on value, without the value.
    */
   public static String plural_are(long value)
   {
      return plural("is", "are", value);
   }

   /** Returns 'has' or 'have' depending on value, without the value.
    */
   public static String plural_have(long value)
   {
      return plural("has", "have", value);
   }
   
   /** Returns base, with 's' appended unless value is 1.
    */
   public static String plural_s(String base, long value)
   {
      if (value==1)
      return base;
      return base + 's';
   }

   /** Returns singular if value is 1, otherwise singular with its last letter
    * replaced by "ies".
    */
   public static String plural_ies(String singular, long value)
   {
      return plural(singular, singular.substring(0, singular.length()-1)+"ies", value);
   }

   /** Returns base followed by the singular or plural ending, depending on value.
    */
   public static String plural(String base, String singular, String plural, long value)
   {
      if (value==1)
      return base+singular;
      return base+plural;
   }
   
   public static String plural(String singular, String plural, long value)
   {
      if (value==1) return singular;
      return plural;
   }

}
