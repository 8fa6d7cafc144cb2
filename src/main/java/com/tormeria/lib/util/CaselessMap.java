package com.tormeria.lib.util;

import java.util.HashMap;

/**
 * CaselessMap is a HashMap that keeps caseless keyed parameters for its String "put" and "get" calls.
 * 
 *         Keys are stored in lowercase, so that lookups through get(String) are case-insensitive. The getLower and putLower routines skip the
 *         conversion for keys that are already lowercase; islowercase tells if a key is already in that form.
 */
public class CaselessMap<T> extends HashMap<String, T> {


	/**
	 * Default Serialization ID.
	 */
	private static final long serialVersionUID = 1L;

	public CaselessMap() {
		super();
	}

	/**
	 * @param initialCapacity
	 *            initial capacity of the underlying HashMap.
	 */
	public CaselessMap(final int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Get the value for a key, in a case-insensitive form.
	 * 
	 * @param key
	 *            String to look up in the mapping.
	 * @return T corresponding value, or null if no such.
	 */
	public T get(final String key) {
		// String.toLowerCase() folds with the default locale, so which keys coincide can depend on
		// it.
		assert (key != null) : "Null parameter not allowed";
		return getLower(key.toLowerCase());
	}

	/**
	 * Get the value for a lowercase key.
	 * 
	 * @param key
	 *            String to look up in the mapping.
	 * @return T corresponding value, or null if no such.
	 */
	public T getLower(final String key) {
		assert (key != null) : "Null parameter not allowed";
		// With assertions disabled, a key that is not lowercase is not rejected; it simply finds
		// no entry.
		assert (islowercase(key));
		// get(String) overloads HashMap.get(Object) rather than overriding it, so a call made
		// through a Map or Object-typed reference reaches HashMap directly and is case-sensitive.
		return super.get(key);
	}

	/**
	 * Put the value for a key, in a case-insensitive form.
	 * 
	 * @param key
	 *            String to look up in the mapping.
	 * @param value
	 *            T to store as the result.
	 */
	@Override
	public T put(final String key, final T value) {
		assert (key != null) : "Null parameter not allowed";
		assert (value != null) : "Null parameter not allowed";
		// Keys differing only in case map to one entry; a later put replaces the earlier value and
		// returns it.
		return putLower(key.toLowerCase(), value);
	}

	/**
	 * Put the value for a lowercase key.
	 * 
	 * @param key
	 *            String to look up in the mapping.
	 * @param value
	 *            T to store as the result.
	 */
	public T putLower(final String key, final T value) {
		assert (key != null) : "Null parameter not allowed";
		assert (value != null) : "Null parameter not allowed";
		// Storing a key with uppercase characters here would make it unreachable through
		// get(String), which always looks up the lowercase form.
		assert (islowercase(key));
		return super.put(key, value);
	}

	/**
	 * Tell if a string is already lowercase (i.e. without uppercase characters). This can be used in assert() calls.
	 * 
	 * @param text
	 *            String text to check.
	 * @return boolean true if the text has no uppercase characters in it, false otherwise.
	 */
	protected static boolean islowercase(final String text) {
		assert (text != null) : "Null parameter not allowed";
		for (int i = 0; i < text.length(); i++) {
			if (Character.isUpperCase(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
