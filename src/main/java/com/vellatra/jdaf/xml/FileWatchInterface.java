package com.vellatra.jdaf.xml;

/**
 * Is told what DocumentCache does with a file.
 */
public interface FileWatchInterface {

	/**
	 * @param status 1 = the file is loaded, 2 = it is removed from the cache because it was
	 *               deleted on disk, 3 = it was not found
	 */
	public void watch(String filename, int status) throws Exception;
}
