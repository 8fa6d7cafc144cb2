package com.vellatra.cbinfo.json;

import com.vellatra.cbinfo.servlet.adminservlet.JsonUtils;

import java.security.InvalidParameterException;

/**
 * The Class JSONWriter provides helper methods to create JSON objects.
 */
public class JSONWriter {

	/**
	 * Write object.
	 * Returns a JSON object formatted like this:
	 * <pre>
	 *     {
	 *         "key1" : "value1",
	 *         "key2" : value2
	 *         .
	 *     }
	 * </pre>
	 * 
	 * @param lst the parameters alternate between the key of an object value and the value (key1, value1, key2, value2, ...).
	 * @return the string
	 */
	public static String writeObject(Object... lst) {
		// The capacity of 1000 only sizes the initial buffer; longer output still works.
		StringBuilder sb = new StringBuilder(1000);

		writeObject(sb, lst);

		return sb.toString();
	}

	/**
	 * Write object.
	 * Returns a JSON object formatted like this:
	 * <pre>
	 *     {
	 *         "key1" : "value1",
	 *         "key2" : value2
	 *         .
	 *     }
	 * </pre>
	 * 
	 * @param lst the parameters alternate between the key of an object value and the value (key1, value1, key2, value2, ...).
	 * @return the string
	 */
	public static StringBuilder writeObject(StringBuilder sb, Object... lst) {
		// An odd count throws before anything is appended, so the caller's builder stays
		// unchanged.
		if (lst.length % 2 != 0) {
			throw new InvalidParameterException("JSONWriter#writeObject: number of parameters must be even");
		}
		sb.append("{\n");
		for (int i = 0; i < lst.length; i += 2) {
			sb.append("    \"");
			// Keys go through toString, so non-String keys are accepted; a null key throws
			// NullPointerException.
			JsonUtils.jsonstringescape(sb, lst[i].toString());
			sb.append("\" : ");
			Object value = lst[i + 1];
			if (value != null) {
				// Numbers and booleans are written bare from toString, e.g. Double 1.2 gives 1.2
				// and Float 1.0 gives 1.0; every other type is quoted and escaped.
				if ((value instanceof Number) || (value instanceof Boolean)) {
					sb.append(value.toString());
				} else {
					sb.append('"');
					JsonUtils.jsonstringescape(sb, value.toString());
					sb.append('"');
				}
			} else {
				sb.append("null");
			}
			// Only the last pair gets no comma: with four arguments, i=0 writes ",\n" and i=2
			// writes "\n".
			sb.append((i < lst.length - 2) ? ",\n" : "\n");
		}
		sb.append("}");

		return sb;
	}

	/**
	 * Write object into single line.
	 * Returns a JSON object formatted like this:
	 * <pre>
	 *     { "key1" : "value1", "key2" : "value2" }
	 * </pre>
	 *
	 * @param lst the parameters alternate between the key of an object value and the value (key1, value1, key2, value2, ...).
	 * @return the string
	 */
	public static String writeObjectSingleLine(Object... lst) {
		StringBuilder sb = new StringBuilder(1000);
		
		writeObjectSingleLine(sb, lst);

		return sb.toString();
	}

	/**
	 * Write object into single line.
	 * Returns a JSON object formatted like this:
	 * <pre>
	 *     { "key1" : "value1", "key2" : "value2" }
	 * </pre>
	 *
	 * @param lst the parameters alternate between the key of an object value and the value (key1, value1, key2, value2, ...).
	 * @return the string
	 */
	public static StringBuilder writeObjectSingleLine(StringBuilder sb, Object... lst) {
		if (lst.length % 2 != 0) {
			throw new InvalidParameterException("JSONWriter#writeObject: number of parameters must be even");
		}
		sb.append("{ ");
		for (int i = 0; i < lst.length; i += 2) {
			sb.append("\"");
			JsonUtils.jsonstringescape(sb, lst[i].toString());
			sb.append("\" : ");
			Object value = lst[i + 1];
			if (value != null) {
				if ((value instanceof Number) || (value instanceof Boolean)) {
					sb.append(value.toString());
				} else {
					sb.append('"');
					JsonUtils.jsonstringescape(sb, value.toString());
					sb.append('"');
				}
			} else {
				sb.append("null");
			}
			sb.append((i < lst.length - 2) ? ", " : "");
		}
		// With no pairs the result is "{  }", two spaces, because "{ " and " }" are always
		// written.
		sb.append(" }");

		return sb;
	}
}
