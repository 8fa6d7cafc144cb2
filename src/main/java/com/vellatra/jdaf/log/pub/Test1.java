/*
 * Manual harness: main only constructs the class, which opens and closes a Log2File; the log
 * method is never called here.
 */
package com.vellatra.jdaf.log.pub;

class Test1 {
	public void log(LogInterface l) {
		Exception e = null;
		try {
			int a = 0;
			// Divides by zero so the throwable overloads below receive a real exception.
			a = 1 / a;
		} catch (Exception e2) {
			e = e2;
		};
		
		l.write(1, "f1", "msg2", "msg3");
		l.write(1, "f2", "msg2", "msg3", 1100L);
		l.write(1, "f3", "msg2", "msg3", e);
		l.write(1, "f4", "msg2", "msg3", 2200L, e);
	}
	
	public Test1() {
		
		try {
			Log2File l = new Log2File("D:\\temp\\test.log");
			l.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		System.out.println("Start");
		new Test1();
		System.out.println("Slut");
	}

}
