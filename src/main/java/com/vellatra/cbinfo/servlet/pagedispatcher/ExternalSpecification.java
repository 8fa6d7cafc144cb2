/*
 * Holds what Page reads from one external element: the required class name and the optional
 * url-parameters or session-variables block. The parameter block stays null when neither element
 * is present.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

public class ExternalSpecification  {
	
	private String className = null;
	private PageParams externalParams = null;
	 
	/**
	 * Constructor for ExternalSpecification.
	 */
	public ExternalSpecification() {
		super();
	}

	public void setClassName(String string) {
		className = string;
	}

	public String getClassName() {
		return className;
	}

	public PageParams getExternalParams() {
		return externalParams;
	}

	public void setExternalParams(PageParams pageParams) {
		externalParams = pageParams;
	}

}
