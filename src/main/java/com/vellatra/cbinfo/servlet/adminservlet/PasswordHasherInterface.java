/*
 * Hashing contract used by PasswordHasher, which passes hashes with its prefix removed.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

public interface PasswordHasherInterface
{
   public String newHashFromPassword(String pw);

   public boolean isValidHash(String hash);
   
   public boolean comparePasswordToHash(String pw, String hash);
}
