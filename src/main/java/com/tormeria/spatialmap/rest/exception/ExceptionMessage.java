package com.tormeria.spatialmap.rest.exception;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Status message containing information about a requests result 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement
public class ExceptionMessage {
	/**
	 * With access type NONE only this field is serialised, wrapping the details in an "exception"
	 * element under the root.
	 */
	@XmlElement
	ExceptionInnerMessage exception;
	
	/**
	 * Constructor needed for JAXB.
	 */
	public ExceptionMessage() {
	};
	
	/***
	 * 
	 * @param e Exception to create the status message of
	 * @param status the http response status to set for the message
	 */
	public ExceptionMessage(Exception e, int status) {
		exception = new ExceptionInnerMessage(e, status); 
	}
	
	/**
	 * Reads the status from the inner message, and is hidden from XML so it is not serialised.
	 */
	@XmlTransient
	public int getHttpStatus() {
		return exception.httpstatus;
	}
}
