/*
 * Static entry point for password hashes. It prefixes every new hash with "$1$" and accepts a hash
 * only if it carries that prefix. The part after the prefix goes to the shared SHA-1 hasher. It
 * also offers a caps-lock heuristic.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

public class PasswordHasher
{

   private PasswordHasher() {}
   
   // Prefix identifying hashes made by the SHA-1 hasher
   private static final String PREFIX = "$1$";
   
   // Hasher used for hashes with PREFIX
   static PasswordHasherInterface sha1hasher = new SHA1PasswordHasher();
   
   public static String newHashFromPassword(String password)
   {
      assert password!=null;
      return PREFIX+sha1hasher.newHashFromPassword(password);
   }
   
   public static boolean isValidHash(String hash)
   {
      assert hash!=null;
      if (!hash.startsWith(PREFIX)) return false;
      return sha1hasher.isValidHash(hash.substring(PREFIX.length()));
   }
   
   public static boolean comparePasswordToHash(String password, String hash)
   {
      assert password!=null;
      assert hash!=null;
      // A hash without the prefix fails at once. The delegate only ever sees the part after the
      // prefix.
      if (!hash.startsWith(PREFIX)) return false;
      return sha1hasher.comparePasswordToHash(password, hash.substring(PREFIX.length()));
   }
   
   public static boolean capsLockWarn(String password)
   {
      assert password!=null;
      int lower=0;
      int upper=0;
      for (int i=0;i<password.length();i++)
      {
         if (Character.isLowerCase(password.charAt(i)))
            lower++;
         else if (Character.isUpperCase(password.charAt(i)))
            upper++;
      }
      // Digits and symbols count as neither case. "ABc" gives upper 2 and lower 1, so it returns
      // true. "abc1" gives upper 0, so it returns false.
      if (upper==0) return false;
      if (upper>=lower) return true;
      
      return false;
   }
   
}
