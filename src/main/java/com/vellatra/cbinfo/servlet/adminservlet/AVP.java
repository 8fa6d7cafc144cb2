/*
 * Holds one attribute name with an optional value. The attribute is asserted non-null, which is
 * checked only when assertions are enabled, while the value may be null; setters return this so
 * calls can be chained.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * An AttributeValuePair, whereas the value may be null (Value Optional). 
 *
 */
public class AVP{
	protected String attribute;
	protected String value;
	public AVP(String attribute, String value){
		assert attribute!=null;
		this.attribute=attribute;
		this.value=value;
	}
	public String getAttribute(){
		return attribute;
	}
	public AVP setAttribute(String attribute){
		assert attribute!=null;
		this.attribute=attribute;
		return this;
	}
	public String getValue(){
		return value;
	}
	public AVP setValue(String value){
		this.value=value;
		return this;
	}
}
