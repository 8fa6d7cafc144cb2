package com.vellatra.jdaf.xml;

/**
 * Decides, line by line, which lines of a file DocumentCache reads are kept, e.g. to leave out
 * the lines between [if:...] and [endif] when the condition is false.
 */
public interface TextGuardInterface {

	/**
	 * Called before the first line of each file.
	 */
	public void reset();

	/**
	 * @param line the line, local variables already replaced
	 * @return true to keep the line, false to leave it out
	 */
	public boolean use(String line) throws Exception;
}
