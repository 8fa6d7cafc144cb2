package com.vellatra.jdaf.rowstorage.pub;

/** Implementation of checked exceptions for SQL-errors.
 *
 */
public class PSQLException extends Exception implements RowstorageException {

	/** Simple empty constructor.
	 *
	 */
	public PSQLException() {
	}
	
	/** Constructor with simple message.
	 *
     * @param message Exception message.
     */
	public PSQLException(String message) {
		super(message);
	}

	/** Get next exception in the chain. 
	 * 
	 * By default this does nothing and simply returns <b>null</b>.
	 * 
	 * @return Simply <b>null</b>.
	 */
	public Exception next() {
		// Always null here. RowstorageSQLException overrides this to return the SQLException it
		// wraps.
		return null;
	}

}
