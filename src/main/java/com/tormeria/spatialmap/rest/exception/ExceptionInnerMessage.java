package com.tormeria.spatialmap.rest.exception;

import com.tormeria.lib.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Status message containing information about a requests result 
 */
@XmlType(name="exception")
public class ExceptionInnerMessage {
	/**
	 * message, time and httpstatus serialise as attributes, and stacktrace as a child element.
	 */
	@XmlAttribute protected String message;
	@XmlElement protected String stacktrace;
	@XmlAttribute protected String time;
	@XmlAttribute protected int httpstatus;
	
	/**
	 * Kept for server-side use only and excluded from the XML.
	 */
	@XmlTransient
	private Exception exception;
	
	/**
	 * Constructor needed for JAXB.
	 */
	public ExceptionInnerMessage() {
	};
	
	/***
	 * 
	 * @param e Exception to create the status message of
	 * @param status the http response status to set for the message
	 */
	public ExceptionInnerMessage(Exception e, int status) {
		// setException also stamps the time, so it records construction rather than sending.
		setException(e);
		httpstatus = status;
	}
	
	/**
	 * Get the message associated with this object
	 * @return the message
	 */
	
	public String getMessage() {
		return message;
	}

	/**
	 * Getters are transient so JAXB maps only the annotated fields and no value is written twice.
	 */
	@XmlTransient
	public String getTime() {
		return time;
	}
	
	public void setTime(String value) {
		time = value;
	}

	@XmlTransient
	public int getHttpstatus() {
		return httpstatus;
	}
	
	public void setException(Exception e) {
		this.exception = e;
		
		this.time = ExceptionInnerMessage.currentTime();
		// Exceptions without a message leave message null.
		this.message = e.getMessage();
		this.stacktrace = StringUtils.stackTraceToString(e);
	}
	
	@XmlTransient
	public String getStacktrace() {
		return stacktrace;
	}
	
	@Override
	public String toString() {
		return "StatusMessage(message = " + message + ", httpStatus = " + getHttpstatus() + ")";
	}
	
	/**
	 * The pattern uses a space between date and time and has no zone, for example "… 12:05:07.042"
	 * in the server's local time.
	 */
	public final static SimpleDateFormat iso8601milli = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public static String currentTime() {
		Date date = new Date(System.currentTimeMillis());
		synchronized (iso8601milli) {
			return iso8601milli.format(date);
		}
	}

}
