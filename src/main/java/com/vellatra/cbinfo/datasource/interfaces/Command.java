package com.vellatra.cbinfo.datasource.interfaces;

/**
 * 
 * A Command is the basic implementatino of an SQL ststement or similar in other contexts.
 * It takes a parameter PCollection<ValueInterface> and return an Object which often is 
 * an Iterator, but can also be a PCollection<ValueInterface> in case of an "update" or other
 * command that modifies rathern a query command.
 *
 */
public interface Command 
{
	/**
	 * Commands are run through Connection.execute or Connection.createIterator; this interface
	 * only exposes identity and cleanup.
	 */
	public String getName();
	public String getDescription();

	/**
	 * Remove/close this command and all resources it uses.
	 * @throws Exception
	 */
	public void remove() throws Exception;
}
