package com.vellatra.jdaf.rowstorage.pub;

/** General interface for stacked exceptions. 
 *
 * This allows explicit catching of a chain of exception, which is typcal for
 * for example SQL errors.
 */
public interface RowstorageException {
	
	/** Get the next exception in the chain. 
	 *
     * @return The next exception and null if this is the last exception in the chain.
     */
	public abstract Exception next();
	
	/** Return a string representation of the object.
	 * 
	 * This should include the full next chain if available. This is important for logging
	 * purposes (also see {@link java.lang.Object#toString()}).
	 * 
	 * @return String representation.
	 */
	public abstract String toString();
	
}
