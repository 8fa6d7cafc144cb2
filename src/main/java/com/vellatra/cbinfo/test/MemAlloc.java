/*
 * Allocates byte arrays of growing size from two arguments, a size unit and an iteration count,
 * and prints the JVM's max, total and free memory before the loop and after each allocation.
 */
package com.vellatra.cbinfo.test;

public class MemAlloc {

	public static void main(String[] args) {
		System.out.println("MemAlloc. Usage MemAlloc <memory-alloc-in-megabytes> <iterations>");
		System.out.println("-----------------------------------------------------------------");
		int size=Integer.parseInt(args[0])*1024000;
		int count=Integer.parseInt(args[1]);
		System.out.println("Before allocation:");
		showMem();
		for (int h=0;h<count;h++) {
			// Iteration h allocates h+1 units; with arguments 10 and 3 that is 10240000, 20480000
			// and 30720000 bytes.
			int s=size*(h+1);			
			System.out.println("new byte["+s+"]");
			byte[] array=new byte[s];
			for (int i=0;i<s;i++)array[i]=-1;
			showMem();
		}
		
	}
	
	private static void showMem() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		long tot       = Runtime.getRuntime().totalMemory();
		long free      = Runtime.getRuntime().freeMemory();		
		System.out.println("  maxMemory   : "+maxMemory/1024000+"m");
		System.out.println("  totalMemory : "+tot/1024000+"m");
		System.out.println("  freeMemory  : "+free/1024000+"m");		
	}
}
