/*
 * A processing step: execute takes and returns an Object, and remove may throw.
 */
package com.vellatra.cbinfo.dataprocess.interfaces;

public interface Process {

	public abstract Object execute(Object variableIn) throws Exception;

	public abstract void remove() throws Exception ;

}
