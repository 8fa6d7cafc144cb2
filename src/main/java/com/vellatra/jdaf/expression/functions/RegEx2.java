/*
 * Extracts the first capture group of a regular expression from a string, matching
 * case-insensitively for Unicode letters as well. The pattern is unanchored unless it says
 * otherwise. evaluateString checks that both arguments are strings and passes the pattern through
 * fixRegExp, which adds ".*" to each end that has no anchor. It then requires a full match.
 * endsWithUnescapedChar decides whether a trailing "$" is a real anchor.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegEx2 extends AbstractFunction {

	public String getName() {
		return "regex2";
	}

	public String getReturnType() {
		return "java.lang.String";
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		if (parm == null || parm.length != 2) {
			throw super.evaluationException("Function " + getName() + ": 2 string arguments expected");
		} else {
			if (!(parm[0] instanceof String)) {
				throw super.evaluationException("Function " + getName() + ": argument 1 must be a string");
			}
			if (!(parm[1] instanceof String)) {
				throw super.evaluationException("Function " + getName() + ": argument 2 must be a string");
			}
			try {
				String result = null;
				String s = (String) parm[0];
				String regex = (String) parm[1];
				// Because fixRegExp adds a greedy leading ".*", the group comes from the last
				// place the pattern fits: "(\d)" on "a1b2" becomes ".*(\d).*" and yields "2".
				Pattern p = Pattern.compile(fixRegExp(regex), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				Matcher m = p.matcher(s);
				// No match returns null; a pattern without a group makes group(1) throw, and the
				// catch turns that into an ExprException.
				if (m.matches()) {
					result = m.group(1);
				}
				return result;
			} catch (Exception e) {
				throw super.evaluationException("Function " + getName() + ": " + e.getMessage());
			}
		}
	}

	protected static String fixRegExp(String regexp) {
		if (regexp.isEmpty()) {
			return ".*";
		}
		if (!regexp.startsWith("^")) {
			regexp = ".*" + regexp;
		}
		if (!endsWithUnescapedChar(regexp, '$')) {
			regexp = regexp + ".*";
		}
		return regexp;
	}

	/**
	 * Counts the backslashes directly before the last character, so in "abc\$" the single
	 * backslash escapes the "$" and fixRegExp still appends ".*".
	 */
	protected static boolean endsWithUnescapedChar(String str, char ch) {
		int len = str.length();
		if (len == 0) {
			return false;
		}
		if (str.charAt(len - 1) != ch) {
			return false;
		}
		int cnt = 0;
		for (int i = len - 2; i >= 0; i--) {
			if (str.charAt(i) != '\\') {
				break;
			}
			cnt++;
		}
		// even number of backslashes: ch is unescaped
		return cnt % 2 == 0;
	}

}
