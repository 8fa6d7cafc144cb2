/*
 * Unit test of PasswordHasher.capsLockWarn that checks fixed inputs against the expected warning
 * flag.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class PasswordHasherTest
{
   private void dotestCapsLockWarn(String password, boolean expected)
   {
      Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(PasswordHasher.capsLockWarn(password)));
   }

   @Test
   public void testCapsLockWarn()
   {
      // The empty string has no uppercase letter and so never warns; "ABc" warns because 2
      // uppercase ≥ 1 lowercase, while "Abc" (1 < 2) does not.
      dotestCapsLockWarn("", false);
      dotestCapsLockWarn("abcdef", false);
      dotestCapsLockWarn("ABCDEF", true);
      dotestCapsLockWarn("a", false);
      dotestCapsLockWarn("A", true);
      dotestCapsLockWarn("Abc", false);
      dotestCapsLockWarn("ABc", true);
   }
}
