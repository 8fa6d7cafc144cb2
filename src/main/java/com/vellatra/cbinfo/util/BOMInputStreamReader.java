/*
 * Opens a file as a character reader and checks its start for a UTF-8 byte order mark. When the
 * three mark bytes are present they are consumed, and UTF-8 is used whatever charset the caller
 * passed. Otherwise the bytes that were read are pushed back, so the reader sees the file from its
 * first byte. The overloads accept a File or a file name, with an optional charset, and a main
 * method reads one line from each of several sample files.
 */
package com.vellatra.cbinfo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PushbackInputStream;

public class BOMInputStreamReader
{
   private BOMInputStreamReader()
   {
   }
   
   public static InputStreamReader newBOMInputStreamReader(File file, String charsetName) throws FileNotFoundException, IOException
   {
      FileInputStream fis = new FileInputStream(file);
      // A pushback buffer of 3 is exactly what the unread below needs; pushing back more bytes
      // would throw.
      PushbackInputStream in = new PushbackInputStream(fis, 3);

      // If the first three bytes are 0xEF 0xBB 0xBF the code page is UTF-8. 
      byte [] bom = new byte[3]; 
      // n is -1 for an empty file and can be below 3 for a short one.
      int n = in.read(bom);
      
      if (n == 3 && bom[0] == (byte)0xEF &&  bom[1] == (byte)0xBB &&  bom[2] == (byte)0xBF)
      {
         charsetName = "UTF-8";
      }
      else
      {
         // With n of -1 or 0 nothing was read, so nothing is pushed back; for a two-byte file,
         // both bytes go back.
         if (n > 0)
            in.unread(bom, 0, n);  //Pushback the bytes (if any) that were read
      }
      
      // A null charset means the platform default charset is used.
      if (charsetName == null)
      {
         return new InputStreamReader(in);
      }
      else
      {
         return new InputStreamReader(in, charsetName);
      }

   }

   public static InputStreamReader newBOMInputStreamReader(File file) throws FileNotFoundException, IOException
   {
      return newBOMInputStreamReader(file, null);
   }

   public static InputStreamReader newBOMInputStreamReader(String filename, String charsetName) throws FileNotFoundException, IOException
   {
      return newBOMInputStreamReader(new File(filename), charsetName);
   }

   public static InputStreamReader newBOMInputStreamReader(String filename) throws FileNotFoundException, IOException
   {
      return newBOMInputStreamReader(new File(filename), null);
   }
   
   /**
    * Reads the first line of each sample file with ISO-8859-1 requested, so only a file with the
    * mark is decoded as UTF-8; the first exception prints its message and skips the remaining
    * files.
    */
   public static void main(String ... args)
   {
      try
      {
         //Test the 4 charset combinations
         //latin1
         //UTF8 no BOM
         //UTF8 with BOM
         //Empty file
         
         System.out.println("file.encoding: "+ System.getProperty("file.encoding"));
         
         LineNumberReader lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/latin1.txt", "ISO-8859-1"));
         String line = lr.readLine();
         System.out.println("line read: " + line);
         
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/utf8nobom.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);
         
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/utf8bom.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);
         
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/empty.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);

         //Testing behaviour of read/unread methods:
         
         //one char
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/one.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);
         
         //two chars
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/two.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);
         
         //three chars
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/three.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);

         //four chars
         lr = new LineNumberReader(newBOMInputStreamReader("c:/tmp/bomtest/four.txt", "ISO-8859-1"));
         line = lr.readLine();
         System.out.println("line read: " + line);
      }
      catch (Exception e)
      {
         System.out.println(e.getMessage());
      }
   }
}
