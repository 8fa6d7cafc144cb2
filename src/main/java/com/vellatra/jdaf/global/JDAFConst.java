package com.vellatra.jdaf.global;

/**
 * Constants of the framework.
 */
public class JDAFConst {

	/**
	 * The framework's version; the cbinfo status page compares it with the version cbinfo was
	 * built with.
	 */
	public static final String version = "2.3.1";

	private JDAFConst() {
	}
}
