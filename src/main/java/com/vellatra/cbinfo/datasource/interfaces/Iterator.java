package com.vellatra.cbinfo.datasource.interfaces;

public interface Iterator 
{
	/**
	 * Reset the iterator so the rows can be iterated again from the start.
	 * @throws Exception
	 */
	public void reset() throws Exception;

	/**
	 * Releases resources. The iterators in this package drop their source on close, and later
	 * calls on them may throw or return nothing.
	 */
	public void close() throws Exception;
	
	/**
	 * @return true if there are more rows to get otherwise false.
	 * @throws Exception
	 */
	public boolean hasNext() throws Exception;
	
	/**
	 * Returns the next row.
	 * This should always be called following a call to hasNext()
	 * @return the next Object (typically a Row)
	 * @throws Exception.
	 */
	public Object next() throws Exception;
}
