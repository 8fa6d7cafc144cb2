package com.vellatra.jdaf.rowstorage.pub;

import java.sql.SQLException;

/** An SQL-error occured. 
 *
 * JDAF will capture the error in some sense typed way, allowing further processing. 
 */
public class RowstorageSQLException extends PSQLException implements RowstorageException {

	/**
	 * Set only by the constructors that take an SQLException. Otherwise it stays null, which ends
	 * the chain for next() and toString().
	 */
	SQLException nextException = null;

	/** Creates SQL-Exception without message.
	 *
	 */
	public RowstorageSQLException() {
	}
	
	/** Creates SQL-Exception with a simple message.
	 *
     * @param message Exception message.
     */
	public RowstorageSQLException(String message) {
		super(message);
	}
	
	/** Creates SQL-Exception with a complex message.
	 *
	 * This takes an information related to the last SQL statement operation and the
	 * last SQL statement executed. 
	 *
     * @param last_action Last action prior to SQL-error.
     * @param last_statement Last SQL statement.
     */
	public RowstorageSQLException(String last_action, String last_statement) {
		// The message puts the action in quotes on the first line and the statement on the second.
		// No SQLException is kept, so next() returns null.
		super("Caught SQLException while '" + last_action + "'\n" +
				"Last statement was: " + last_statement);
	}
	
	/** Creates SQL-Exception with a complex message and an attached SQLException.
	 *
	 * This takes an information related to the last SQL statement operation and the
	 * last SQL statement executed. This also accepts a previous SQL exception to chain it.
	 *
     * @param last_action Last action prior to SQL-error.
     * @param last_statement Last SQl statement.
     * @param next Previous SQL exception.
     */
	public RowstorageSQLException(String last_action, String last_statement, SQLException next) {
		// next must not be null, because its error code and SQL state are read while the message
		// is built, before it is stored.
		super("Caught SQLException while '" + last_action + "'\n" +
				"Last statement was: " + last_statement + "\nSQL Error code: " 
				+ next.getErrorCode() + "\nSQL State: " + next.getSQLState());
		nextException = next;
	}
	
	/** Creates SQL-Exception with a complex message and an attached SQLException.
	 * 
	 * This takes an information related to the last SQL statement operation
	 * This also accepts a previous SQL exception to chain it.
	 * 
	 * @param last_action Last action prior to SQL-error.
	 * @param next Previous SQL exception.
	 */
	public RowstorageSQLException(String last_action, SQLException next) {
		super("Caught SQLException while '" + last_action + "\nSQL Error code: " 
				+ next.getErrorCode() + "\nSQL State: " + next.getSQLState());
		nextException = next;
	}
	
	/** Get next exception in the chain. 
	 * 
     * @return SQL-Exception in the chain, <b>null</b> if this is the last chain.
     */
	public Exception next() {
		return nextException;
	}
	
	/** Returns a string representation of the object.
	 * 
	 * This appends the string representation of the next exception in the chain if it
	 * exists.
	 * 
	 * @return String representation. 
	 */
	public String toString() {
		// Only one level is appended, the wrapped SQLException's own toString. For example,
		// "...Last statement was: X" is followed by "Next exception:" and the driver's exception
		// text.
		return super.toString() +
			(nextException != null ? "\nNext exception:\n" + nextException.toString() : "");
	}

}
