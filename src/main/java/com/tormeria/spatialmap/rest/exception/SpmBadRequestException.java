package com.tormeria.spatialmap.rest.exception;

import com.vellatra.cbinfo.global.GlobalRessources;

import java.util.MissingResourceException;

import javax.ws.rs.BadRequestException;

/**
 * Bad Request Exception of SpatialMap.
 */
public class SpmBadRequestException extends BadRequestException {

	private static final long serialVersionUID = 5428300105056566666L;

	/**
	 * Bad Request Exception of SpatialMap.
	 * 
	 * @param message
	 * 
	 * @throws MissingResourceException
	 */
	public SpmBadRequestException(final String message) throws MissingResourceException {
		// The argument is a language bundle key, and it is resolved before the superclass stores
		// it.
		super(resolveLangKey(message));
	}
	
	/**
	 * Bad Request Exception of SpatialMap.
	 * 
	 * @param message
	 * @param parameters
	 */
	public SpmBadRequestException(final String message, final String... parameters) {
		// A call with only a key binds to the one-argument constructor, so this one runs only when
		// parameters are passed.
		super(resolveLangKey(message, parameters));
	}
	
	/**
	 * Tries to find the resource; falls back to the key itself.
	 * 
	 * @param message
	 * @param args
	 * @return
	 */
	private static String resolveLangKey(final String message, final String... args) {
		// Any lookup failure, such as a missing bundle or key, falls back to the raw key, so the
		// lookup cannot make construction fail.
		try {
			return GlobalRessources.getInstance().getLanguageBundle().getStringWithPlaceholders(message, args);
		} catch (Exception ex) {
			return message;
		}
	}
	
}
