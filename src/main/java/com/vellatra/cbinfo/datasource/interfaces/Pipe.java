package com.vellatra.cbinfo.datasource.interfaces;

/**
 * 
 * A Pipe is an input ouput abstraction that wraps a stream of data retrievable as an Iterator.
 * Optionally the datastream may return metadata. For example an Oracle cursor or a flat file with self describing column types.
 *
 */
public interface Pipe 
{
	/**
	 * Return the iterator to get stream of data from this Pipe.
	 * The iteartor must be closed when no longer used.
	 * @return
	 * @throws Exception
	 */
	public Iterator getIterator() throws Exception;
	
	/**
	 * Remove this pipe and release all associated resources.
	 * @throws Exception
	 */
	public void remove() throws Exception;
}
