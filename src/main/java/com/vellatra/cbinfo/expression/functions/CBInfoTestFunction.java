/*
 * Predicate named CBInfoTestFunction that always evaluates to true, printing a line to standard
 * output when created and on each evaluation.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class CBInfoTestFunction extends AbstractPredicateFunction {

	private String name = "CBInfoTestFunction";
	
	public CBInfoTestFunction(){
		System.out.println("[CBInfoTestFunction] Creating function");
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
		// No arguments are read; parm and v are ignored.
		System.out.println("[CBInfoTestFunction] Evaluating function");
		return true;
	}

}
