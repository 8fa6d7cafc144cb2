/*
 * Describes one data element of a page: handler and operation names, an optional output name, an
 * optional parameter block, input and output transformation specification strings, and two
 * predicates. The setters compile the suppressoutput and condition expressions into Predicates.
 * When no expression is given, the predicate stays null, and isSuppressOutput then answers false.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.Row;

public class HandlerSpecification  {
	
	private String handler = null;
	private String operation = null;
	private String outputName = null;
	private PageParams handlerParams = null;
	private String inputTransformationSpecification = null;
	private String outputTransformationSpecification = null;
	/**
	 * Both predicates are null until a setter receives a non-null expression.
	 */
	private Predicate suppressOutput = null;
	private Predicate condition = null;
	
	/**
	 * Constructor for HandlerSpecification.
	 */
	public HandlerSpecification() {
		super();

		// Empty strings instead of null, so getters return "" until set. Page can still store null
		// as a transformation spec when the type is expression.
		handler = "";
		operation = "";
		inputTransformationSpecification = "";
		outputTransformationSpecification = "";
		handlerParams = null;

	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}
	
	public void setOutputTransformationSpecification(String spec) {
		outputTransformationSpecification = spec;
	}
	
	public String getOutputTransformationSpecification() {
		return outputTransformationSpecification;
	}

	public void setInputTransformationSpecification(String spec) {
		inputTransformationSpecification = spec;
	}
	
	public String getInputTransformationSpecification() {
		return inputTransformationSpecification;
	}

	public void setHandler(String string) {
		handler = string;
	}

	public String getHandler() {
		return handler;
	}

	public void setOperation(String string) {
		operation = string;
	}

	public String getOperation() {
		return operation;
	}


	public PageParams getHandlerParams() {
		return handlerParams;
	}

	/**
	 * Sets the handlerParams.
	 * @param handlerParams The handlerParams to set
	 */
	public void setHandlerParams(PageParams handlerParams) {
		this.handlerParams = handlerParams;
	}

	/**
	 * No suppressoutput expression means output is never suppressed; otherwise the predicate is
	 * evaluated against the given row.
	 */
	public boolean isSuppressOutput(Row r) throws Exception {
		if(suppressOutput == null)
			return false;
		
		return (suppressOutput.evaluate(r));
	}
	
	public void setSuppressOutput(String so) throws Exception {
		// A null argument leaves any previously set predicate in place.
		if( so != null )
			suppressOutput = new Predicate(so);
	}

	public void setCondition(String conditionExpr) throws Exception {
		// Unlike setSuppressOutput, a null expression clears an existing condition.
		if( conditionExpr != null )
			condition = new Predicate(conditionExpr);
		else
			condition = null;
	}

	public Predicate getCondition() {
		return condition;
	}

}
