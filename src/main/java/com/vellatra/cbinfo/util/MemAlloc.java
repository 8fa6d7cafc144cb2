/*
 * Command-line memory probe that allocates ever larger byte arrays and prints the JVM's max, total
 * and free memory before the first allocation and after each one.
 */
package com.vellatra.cbinfo.util;

public class MemAlloc
{
  public static void main(String[] args)
  {
    System.out.println("MemAlloc. Usage MemAlloc <memory-alloc-in-megabytes> <iterations>");
    System.out.println("-----------------------------------------------------------------");
    // One "megabyte" here is 1024000 bytes, the same divisor showMem uses; args[0] is this unit
    // and args[1] the iteration count.
    int size = Integer.parseInt(args[0]) * 1024000;
    int count = Integer.parseInt(args[1]);
    System.out.println("Before allocation:");
    showMem();
    for (int h = 0; h < count; h++) {
      // Iteration h allocates (h+1) base sizes, so a base of 10 with 3 iterations allocates 10,
      // 20, then 30 units. Every byte is written before memory is reported.
      int s = size * (h + 1);
      System.out.println("new byte[" + s + "]");
      byte[] array = new byte[s];
      for (int i = 0; i < s; i++) {
        array[i] = -1;
      }
      showMem();
    }
  }
  
  private static void showMem()
  {
    long maxMemory = Runtime.getRuntime().maxMemory();
    long totalMemory = Runtime.getRuntime().totalMemory();
    long freeMemory = Runtime.getRuntime().freeMemory();
    
    System.out.println("  maxMemory   : " + maxMemory / 1024000L + "m");
    System.out.println("  totalMemory : " + totalMemory / 1024000L + "m");
    System.out.println("  freeMemory  : " + freeMemory / 1024000L + "m");
  }
}
