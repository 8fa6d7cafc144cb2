/*
 * Unit tests for LineFilter that build a filter from a string and check whether it accepts one
 * line. The helper constructs a new filter for every call, so no state carries between cases. The
 * cases cover the empty filter, case sensitivity chosen by uppercase letters and flipped by '=',
 * inversion by '!', backslash escapes and the order in which the prefixes are read.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class LineFilterTest
{
   private void dotestlinefilter(String filter, String line, boolean expected)
   {
      Assert.assertEquals(expected,new LineFilter(filter).matches(line));
   }

   
   @Test
   public void testLineFilter1()
   {
      // No filter
      dotestlinefilter((String)null,                    "abc",   true);
      dotestlinefilter("",                              "abc",   true);
      
      // Standard filter matching lower-case
      dotestlinefilter("def",                            "abc",   false);
      dotestlinefilter("def",                            "defhij",true);
      dotestlinefilter("def",                            "abcdefhij",true);
      dotestlinefilter("def",                            "abcdef",true);
      dotestlinefilter("def",                            "DEF",   true);
      dotestlinefilter("def",                            "Def",   true);

      // Matching upper-case
      dotestlinefilter("ABC",                            "abc",   false);
      // An uppercase letter makes the filter case-sensitive, so "Abc" does not contain "ABC".
      dotestlinefilter("ABC",                            "Abc",   false);
      dotestlinefilter("ABC",                            "ABC",   true);

      // Inverse matching
      dotestlinefilter("!abc",                           "def",   true);
      // The line contains "abc", and the '!' turns that match into a rejection.
      dotestlinefilter("!abc",                           "abc",   false);

      // Matching sensitive
      dotestlinefilter("=def",                           "DEF",   false);
      // '=' on an all-lowercase filter turns case sensitivity on, so only the exact "def" passes.
      dotestlinefilter("=def",                           "Def",   false);
      dotestlinefilter("=def",                           "def",   true);
      
      // Change Case-sensitivity by using case
      dotestlinefilter("=ABC",                           "abc",   true);
      // '=' turns the sensitivity set by the uppercase letters off and the filter is lowered to
      // "abc", so any casing matches.
      dotestlinefilter("=ABC",                           "Abc",   true);
      dotestlinefilter("=ABC",                           "ABC",   true);

      // Change Case-sensitivity by using =-prefix.
      dotestlinefilter("!=Abc",                          "abc",   false);
      // '!' is read first, then '=' flips sensitivity off, leaving an inverted case-insensitive
      // "abc": every casing of abc is rejected and only "def" passes.
      dotestlinefilter("!=Abc",                          "Abc",   false);
      dotestlinefilter("!=Abc",                          "ABC",   false);
      dotestlinefilter("!=Abc",                          "def",   true);

      // Case-sensitivity by using =-prefix with all-lowercase
      dotestlinefilter("!=abc",                          "abc",   false);
      // Here '=' turns sensitivity on, so "Abc" does not contain "abc" and the inversion makes it
      // pass.
      dotestlinefilter("!=abc",                          "Abc",   true);

      // Quoted inverse signs still count!
      dotestlinefilter("\\!abc",                         "def",   false);
      // The backslash is dropped and the filter is the literal "!abc", which the plain "abc" does
      // not contain.
      dotestlinefilter("\\!abc",                         "abc",   false);
      dotestlinefilter("\\!abc",                         "!abc",  true);
      
      // Quoted case sensitive signs still count!
      dotestlinefilter("\\=abc",                         "=abc",  true);
      // The filter becomes the literal "=abc" and is case-insensitive, so "=ABC" matches.
      dotestlinefilter("\\=abc",                         "=ABC",  true);
      dotestlinefilter("\\=abc",                         "abc",  false);
      
      // Test various quoting forms
      dotestlinefilter("\\\\file",                       "\\\\file",  true);
      // The backslash before a backslash is kept, so the filter needs two backslashes and a line
      // with one fails.
      dotestlinefilter("\\\\file",                       "\\file",  false);
      dotestlinefilter("\\\\file",                       "file",    false);
      // A backslash before 'f' is kept, so the filter only matches lines that contain it.
      dotestlinefilter("\\file",                         "\\file",  true);
      dotestlinefilter("\\file",                         "file",    false);
      
      // Verify interpretation order
      dotestlinefilter("\\=file",                        "file",   false);
      dotestlinefilter("\\=file",                        "=file",  true);
      // '!' is handled before the escape, leaving an inverted "=file"; the line "file" lacks the
      // '=' and so passes.
      dotestlinefilter("!\\=file",                       "file",   true);
      dotestlinefilter("!\\=file",                       "=file",  false);
      // After '=' is removed the '!' is not read again, so it is a literal; with no uppercase
      // letters '=' makes the filter case-sensitive and "!File" fails.
      dotestlinefilter("=!file",                         "file",  false);
      dotestlinefilter("=!file",                         "!file",  true);
      dotestlinefilter("=!file",                         "!File",  false);
      // The uppercase 'F' makes the filter case-sensitive, '=' flips it back, and the literal
      // "!file" is not found in "file".
      dotestlinefilter("=!File",                         "file",  false);
      dotestlinefilter("=!File",                         "!file",  true);
      dotestlinefilter("=!File",                         "!File",  true);
      dotestlinefilter("=!File",                         "!FILE",  true);
   }
}
