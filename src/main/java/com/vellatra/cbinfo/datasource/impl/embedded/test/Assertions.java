/*
 * Minimal assertion helpers for the embedded test: each prints a Passed line with the label when
 * the check holds and otherwise throws an AssertionError whose message is Failed plus the label,
 * so the first failing check ends the caller's run.
 */
package com.vellatra.cbinfo.datasource.impl.embedded.test;

public class Assertions {

	static void assertNull(Object object, String testString) throws Exception {
		if (object == null) {
			System.out.println("Passed: " + testString);
		} else {
			throw new AssertionError("Failed: " + testString);
		}

	}

	static void assertEquals(int i1, int i2, String testString) throws Exception {
		if (i1 == i2) {
			System.out.println("Passed: " + testString);
		} else {
			throw new AssertionError("Failed: " + testString);
		}
	}

	static void assertTrue(boolean val, String testString) throws Exception {
		if (val) {
			System.out.println("Passed: " + testString);
		} else {
			throw new AssertionError("Failed: " + testString);
		}

	}

	static void assertNotNull(Object object, String testString) throws Exception {
		if (object != null) {
			System.out.println("Passed: " + testString);
		} else {
			throw new AssertionError("Failed: " + testString);
		}
	}

	/**
	 * Calls equals on the first value, so a null first argument raises NullPointerException rather
	 * than AssertionError.
	 */
	private static void assertEquals(String val1, String val2, String testString) throws Exception {
		if (val1.equals(val2)) {
			System.out.println("Passed: " + testString);
		} else {
			throw new AssertionError("Failed: " + testString);
		}
	}

}
