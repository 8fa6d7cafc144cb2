package com.vellatra.cbinfo.servlet.adminservlet;

import java.text.DecimalFormat;

/**
 * Quick and dirty public static void main hack
 */
public class Main {

	public static void main(String argv[]) {
		// Contrasts the DecimalFormat output for 2^53 with Double.toString's exponent form.
		DecimalFormat df = new DecimalFormat("#.#");
		System.out.println(df.format(Math.pow(2, 53)));
		System.out.println(df.format(Math.pow(2, 53)));
		System.out.println(Math.pow(2, 53));
	}
}
