package com.vellatra.cbinfo.servlet.adminservlet;

import java.util.Locale;
import java.util.Properties;

/**
 * Properties that does not care about key case.
 */

public class CaselessProperties {
	private static final long serialVersionUID = 1L;

	// delegate to this one
	protected Properties prop = new Properties();

	public CaselessProperties() {
		super();
	}

	public synchronized Object setProperty(String key, String value) {
		// Keys are lower-cased on every store and lookup, using the root locale, so any casing
		// of a key reaches the same entry.
		return prop.setProperty(key.toLowerCase(Locale.ROOT), value);
	}

	public String getProperty(String key) {
		return prop.getProperty(key.toLowerCase(Locale.ROOT));
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key.toLowerCase(Locale.ROOT));
		return (value == null) ? defaultValue : value;
	}
}
