package com.vellatra.cbinfo.datasource.interfaces;

/**
 * Obtained from Endpoint.createConnection. Commands are run through execute for general results or
 * createIterator for row input.
 */
public interface Connection 
{
	/**
	 * Close the connection.
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception;
	
	/**
	 * Transaction control is explicit. createIterator opens no transaction scope, so callers that
	 * need one must call beginTransaction first and then commit or roll back.
	 */
	public void beginTransaction() throws Exception;
	public void commitTransaction() throws Exception;
	public void rollbackTransaction() throws Exception;
	
	/**
	 * Execute a command using the parameters supplied (optionally null. The optional passed context object is 
	 * optionally used to alter behaviour.
	 * May perform the command in another thread.
	 * The command itself is "compiled" so repeated invocations may be optimized...not mandatory
	 * @param command
	 * @param params
	 * @return the Object (input IO operations). Typically a ResultSet but may be an update count.
	 * @throws Exception
	 */
	public Object execute(Command command, Object params, Object context) throws Exception;
	
	/**
	 * Return the API specific Iterator for this command (assume it is an input command producing rows)
	 * No transaction scope is created...if needed use other transaction control methods.
	 * May perform the command in another thread.
	 * The command itself is "compiled" so repeated invocations may be optimized...not mandatory

	 * @param command
	 * @param params
	 * @return the input iterator
	 * @throws Exception
	 */
	public Iterator createIterator(Command command, Object params, Object context) throws Exception;

}
