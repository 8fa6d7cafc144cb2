package com.vellatra.jdaf.pcollection;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Named string parameters, read from and written to a query string ("a=1&b=2", URL encoded) or
 * a Row. The keys keep their order of first setting. getProperties() gives the live store.
 */
public class Param implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key translations: keep keys as given, or turn them to upper or lower case.
	 */
	public static final int KEYS_AS_IS = 0;
	public static final int KEYS_UPPERCASE = 1;
	public static final int KEYS_LOWERCASE = 2;

	private Properties properties = new Properties();
	private List keyOrder = new ArrayList();
	private int keyTranslation = KEYS_AS_IS;

	public Param() {
	}

	/**
	 * Parses a UTF-8 URL encoded query string.
	 */
	public Param(String queryString) {
		parse(queryString, StandardCharsets.UTF_8, null);
	}

	public Param(Row r) {
		setFrom(r);
	}

	public Param(Properties p) {
		setProperties(p);
	}

	/**
	 * Adds the pairs of a query string; a key without "=" gets "". When base64Suffix is given, a
	 * key ending in it carries a base64 value: it is stored decoded, under the key without the
	 * suffix.
	 */
	protected void parse(String queryString, Charset charset, String base64Suffix) {
		if (queryString == null)
			return;
		String[] pairs = queryString.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0)
				continue;
			int eq = pairs[i].indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), charset);
			if (base64Suffix != null && key.endsWith(base64Suffix)) {
				key = key.substring(0, key.length() - base64Suffix.length());
				value = new String(Base64.decode(value), charset);
			}
			set(key, value);
		}
	}

	public void setKeyTranslation(int translation) {
		keyTranslation = translation;
	}

	protected String translate(String key) {
		if (keyTranslation == KEYS_UPPERCASE)
			return key.toUpperCase();
		if (keyTranslation == KEYS_LOWERCASE)
			return key.toLowerCase();
		return key;
	}

	/**
	 * A null value is stored as "".
	 */
	public void set(String key, String value) {
		key = translate(key);
		if (!keyOrder.contains(key))
			keyOrder.add(key);
		properties.setProperty(key, value == null ? "" : value);
	}

	public void set(String key, boolean value) {
		set(key, String.valueOf(value));
	}

	public void set(String key, long value) {
		set(key, String.valueOf(value));
	}

	public boolean exist(String key) {
		return properties.containsKey(translate(key));
	}

	public boolean exists(String key) {
		return exist(key);
	}

	/**
	 * The value, or "" for an absent key.
	 */
	public String getString(String key) {
		return properties.getProperty(translate(key), "");
	}

	public void remove(String key) {
		properties.remove(translate(key));
	}

	/**
	 * The keys in order of first setting; keys put straight into getProperties() follow, sorted.
	 */
	public String[] getKeys() {
		List keys = new ArrayList();
		for (int i = 0; i < keyOrder.size(); i++) {
			if (properties.containsKey(keyOrder.get(i)))
				keys.add(keyOrder.get(i));
		}
		List rest = new ArrayList();
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			Object k = e.nextElement();
			if (!keys.contains(k))
				rest.add(k);
		}
		Collections.sort(rest);
		keys.addAll(rest);
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Replaces all parameters by those of p.
	 */
	public void setProperties(Properties p) {
		properties.clear();
		keyOrder.clear();
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			set(k, p.getProperty(k));
		}
	}

	/**
	 * Adds the non-null columns of r by their names.
	 */
	public void setFrom(Row r) {
		for (int i = 0; r != null && i < r.size(); i++) {
			if (!r.column(i).isNull())
				set(r.column(i).getName(), r.column(i).toString());
		}
	}

	/**
	 * Adds the pairs of a query string as the String constructor reads them.
	 */
	public void setFrom(String queryString) {
		parse(queryString, StandardCharsets.UTF_8, null);
	}

	/**
	 * A Row of one string column per key.
	 */
	public Row toRow() {
		String[] keys = getKeys();
		RowMetadata rm = new RowMetadata("parameters", 0);
		for (int i = 0; i < keys.length; i++)
			rm.add(new ColumnMetadata(keys[i], 5));
		Row r = rm.createRow();
		for (int i = 0; i < keys.length; i++)
			r.column(i).set(properties.getProperty(keys[i]));
		return r;
	}

	/**
	 * The URL encoded query string, which the String constructor reads back.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String[] keys = getKeys();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(keys[i], StandardCharsets.UTF_8)).append('=');
			sb.append(URLEncoder.encode(properties.getProperty(keys[i]), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
