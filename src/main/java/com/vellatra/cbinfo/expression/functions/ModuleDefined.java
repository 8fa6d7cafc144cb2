/*
 * Predicate that is true when the global ModuleManager knows a module by the name given in the
 * first argument.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class ModuleDefined extends AbstractPredicateFunction{

	private String name = "ModuleDefined";
	
	public String getName (){
		return name;
	}
	
	public boolean evaluateBoolean(Object [] parm, ValueInterface v) throws ExprException{
		// Any exception, including a missing or non-String argument, yields false instead of an
		// error.
		try {
			ModuleManager mm = GlobalRessources.getInstance ().getModuleManager ();
			return mm.getModule ((String) parm [0]) != null;	
		} catch (Exception e){
			return false;
		}
	}
}
