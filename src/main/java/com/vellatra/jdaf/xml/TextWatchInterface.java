package com.vellatra.jdaf.xml;

/**
 * Is shown every line of the files DocumentCache reads, e.g. to log lines that match a pattern.
 */
public interface TextWatchInterface {

	public void watch(String line, int lineNumber, String filename) throws Exception;
}
