/*
 * Formats and checks password hashes by wrapping the SHA1PasswordHasher output as "$1$" + hash +
 * "$", and guesses whether a password was typed with Caps Lock on; all methods are static.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

public class PasswordHasher
{
   private static final String PREFIX = "$1$";
   private static final String SUFFIX = "$";
   /**
    * Package-private and not final, so code in this package can replace the hasher.
    */
   static PasswordHasherInterface sha1hasher = new SHA1PasswordHasher();
   private PasswordHasher()
   {
   }

   public static String newHashFromPassword(String password)
   {
      assert password != null;
      return PREFIX + sha1hasher.newHashFromPassword(password) + SUFFIX;
   }

   public static boolean isValidHash(String hash)
   {
      assert hash != null;

      if (!hash.startsWith(PREFIX))
         return false;
      // The trailing "$" is optional, so both "$1$abc$" and "$1$abc" hand "abc" to the inner
      // hasher.
      if (hash.endsWith(SUFFIX))
         hash = hash.substring(0, hash.length() - SUFFIX.length());
      return sha1hasher.isValidHash(hash.substring(PREFIX.length()));
   }

   public static boolean comparePasswordToHash(String password, String hash)
   {
      assert password != null;
      assert hash != null;

      if (!hash.startsWith(PREFIX))
         return false;
      // Same unwrapping as isValidHash, prefix first; a hash without "$1$" never matches.
      hash = hash.substring(PREFIX.length());
      if (hash.endsWith(SUFFIX))
         hash = hash.substring(0, hash.length() - SUFFIX.length());
      return sha1hasher.comparePasswordToHash(password, hash);
   }

   public static boolean capsLockWarn(String password)
   {
      assert password != null;
      int lower = 0;
      int upper = 0;
      for (int i = 0; i < password.length(); i++) {
         if (Character.isLowerCase(password.charAt(i)))
            lower++;
         else if (Character.isUpperCase(password.charAt(i)))
            upper++;
      }
      // Warns only when there is at least one uppercase letter and no more lowercase than
      // uppercase letters. Digits and symbols count for neither, so "AB12c" warns (2 ≥ 1).
      if (upper==0)
         return false;
      if (upper>=lower)
         return true;
      return false;
   }
}
