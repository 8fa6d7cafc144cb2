package com.vellatra.cbinfo.security;

/**
 * Thrown when a permission level is not valid or access to a resource is not allowed.
 */
public class PermissionException extends Exception {
	private static final long serialVersionUID = 1L;

	public PermissionException(String msg) {
		super(msg);
	}
}
