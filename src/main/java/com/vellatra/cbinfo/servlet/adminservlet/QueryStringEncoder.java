package com.vellatra.cbinfo.servlet.adminservlet;

import com.tormeria.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Generate query string
 */
public class QueryStringEncoder {
	/**
	 * Only static helpers; the class is not meant to be instantiated.
	 */
	private QueryStringEncoder() {
	}

	/**
	 * Append parameter to string builder
	 */
	public static StringBuilder append(StringBuilder sb, String key, String value) {
		assert sb != null;
		assert key != null;

		// '&' is added only when the builder already holds text, so the first parameter gets no
		// separator. A builder seeded with other text gets '&' right after that text.
		if (sb.length() > 0)
			sb.append('&');
		sb.append(key);
		// A null value writes the bare key with no '='. An empty string still writes "key=".
		if (value != null) {
			sb.append('=');
			URLParamEncoder.encode(sb, value);
		}
		return sb;
	}

	/**
	 * Encode query string parameter. No separator is added in front of the parameter.
	 */
	public static StringBuilder encode(StringBuilder sb, String key, String value) {
		assert sb != null;
		assert key != null;

		sb.append(key);
		if (value != null) {
			sb.append('=');
			URLParamEncoder.encode(sb, value);
		}
		return sb;
	}

	/**
	 * Encode query string parameter
	 */
	public static String encode(String key, String value) {
		assert key != null;

		StringBuilder sb = new StringBuilder(64);
		encode(sb, key, value);
		return sb.toString();
	}

	/**
	 * Generate query string
	 */
	public static String encode(List<AVP> avps) {
		assert avps != null;
		return encode(avps.toArray(new AVP[avps.size()]));
	}

	/**
	 * Generate query string
	 */
	public static String encode(AVP... avps) {
		assert avps != null;

		StringBuilder sb = new StringBuilder(64);
		for (int i = 0; i < avps.length; i++) {
			if (i > 0)
				sb.append('&');
			sb.append(avps[i].getAttribute());
			// Unlike append and encode(sb, key, value), an empty value also gives the bare key,
			// e.g. ("tab", "") becomes "tab" and not "tab=".
			if (!StringUtils.isNullOrEmpty(avps[i].getValue())) {
				sb.append('=');
				URLParamEncoder.encode(sb, avps[i].getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Join URL parts with '&' if both URL parts are not null and not empty.
	 * 
	 * @param part1 URL part 1
	 * @param part2 URL part 2
	 * @return Joined URL parts
	 */
	public static String join(String part1, String part2) {
		if (part1 == null)
			part1 = "";
		if (part2 == null)
			part2 = "";
		// The '&' is added only between two non-empty parts, e.g. join("a=1", null) gives "a=1"
		// and join("a=1", "b=2") gives "a=1&b=2".
		String separator = !part1.isEmpty() && !part2.isEmpty() ? "&" : "";
		return part1 + separator + part2;
	}

	/**
	 * Generate a new query string based on the current query string and add all attribute value pairs to it.
	 * 
	 * @param req Current request
	 * @param add Attribute value list
	 * @return new query string
	 */
	public static String genQueryStringWithContext(HttpServletRequest req, AVP... add) {
		assert req != null;

		return genQueryStringWithContext(req, add, (String)null);
	}

	/**
	 * Only these request parameters are carried over by genQueryStringWithContext; every other
	 * request parameter is dropped.
	 */
	private static final String[] keep = { "tab", "command", "sortcolumn", "filter", "nojquery" };
	private static final int ADDED = 1;

	/**
	 * Generate a new query string based on the current query string + add + delete (which can be null).
	 */
	public static String genQueryStringWithContext(HttpServletRequest req, AVP[] add, String... delete) {
		assert req != null;

		if (add == null)
			add = new AVP[0];
		if (delete == null)
			delete = new String[0];
		List<AVP> avps = new ArrayList<AVP>();
		// Marks add entries already written in place of a request parameter of the same name. Each
		// entry is emitted once, either at the request's position or appended after all request
		// parameters.
		byte[] status = new byte[add.length];
		Enumeration<String> params = req.getParameterNames();
		int idx;
		while (params.hasMoreElements()) {
			String param = params.nextElement();
			// Order of tests: the parameter must be in keep, then not be in delete, then an add
			// pair of the same name replaces the request value.
			if (findstring(keep, param)) {
				if (!findstring(delete, param)) {
					if ((idx = findavp(add, param)) >= 0) {
						if (status[idx] == 0) {
							avps.add(add[idx]);
							status[idx] = ADDED;
						}
					} else {
						// getParameter gives only the first value, so a multi-valued parameter is
						// reduced to one.
						avps.add(new AVP(param, req.getParameter(param)));
					}
				}
			}
		}
		for (int i = 0; i < add.length; i++) {
			if (status[i] == 0) {
				avps.add(add[i]);
			}
		}
		return encode(avps);
	}

	/**
	 * Generate a new query string based on the current query string and add all attribute value pairs to it.
	 */
	public static String genNewQueryString(HttpServletRequest req, AVP... add) {
		return genNewQueryString(req, add, (String[])null);
	}

	/**
	 * Generate query string and delete parameter
	 */
	public static String genNewQueryStringDelete(HttpServletRequest req, String... delete) {
		assert req != null;

		return genNewQueryString(req, (AVP[])null, delete);
	}

	/**
	 * Generate a new query string based on the current query string + add (which can be null) - delete.
	 */
	public static String genNewQueryString(HttpServletRequest req, AVP[] add, String... delete) {
		assert req != null;

		if (add == null)
			add = new AVP[0];
		if (delete == null)
			delete = new String[0];
		ArrayList<AVP> avps = new ArrayList<AVP>();
		byte[] status = new byte[add.length];
		Enumeration<String> params = req.getParameterNames();
		int idx;
		while (params.hasMoreElements()) {
			String param = params.nextElement();
			// A deleted name only drops the request's value. An add pair with the same name is
			// still appended at the end.
			if (findstring(delete, param)) {
				// deleted parameter is skipped
			} else if ((idx = findavp(add, param)) >= 0) {
				if (status[idx] == 0) {
					avps.add(add[idx]);
					status[idx] = ADDED;
				}
			} else {
				avps.add(new AVP(param, req.getParameter(param)));
			}
		}
		for (int i = 0; i < add.length; i++) {
			if (status[i] == 0) {
				avps.add(add[i]);
			}
		}
		return encode(avps);
	}

	/**
	 * Returns the index of the first pair with this attribute, or -1 if there is none.
	 */
	private static int findavp(AVP[] avps, String key) {
		assert avps != null;
		assert key != null;

		for (int i = 0; i < avps.length; i++) {
			if (key.equals(avps[i].getAttribute()))
				return i;
		}
		return -1;
	}

	private static boolean findstring(String[] arr, String key) {
		assert arr != null;
		assert key != null;

		for (int i = 0; i < arr.length; i++) {
			if (key.equals(arr[i]))
				return true;
		}
		return false;
	}
}
