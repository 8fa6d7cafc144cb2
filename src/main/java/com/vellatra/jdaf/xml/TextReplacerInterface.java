package com.vellatra.jdaf.xml;

/**
 * Rewrites a line of a file that DocumentCache reads (see DocumentCache.setTextReplacer).
 * Replacers are usually chained: each one hands its result on to the next.
 */
public interface TextReplacerInterface {

	/**
	 * @param line   the line, local variables already replaced
	 * @param source the name of the file the line comes from
	 * @return the line to use instead
	 */
	public String replace(String line, String source) throws Exception;
}
