package com.vellatra.jdaf.expression.functions.timestamp;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ToTimestamp(value [, format]): converts to a timestamp. A number is taken as milliseconds since
 * 1970-01-01 00:00 UTC. A string is read with the SimpleDateFormat pattern given, or else as
 * yyyy-MM-dd HH:mm:ss.SSS, yyyy-MM-dd HH:mm:ss, yyyy-MM-dd HH:mm or yyyy-MM-dd, in the local time
 * zone. A timestamp passes through, and null gives null.
 */
public class ToTimestamp extends AbstractFunction {

	private static final String[] FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public String getName() {
		return "totimestamp";
	}

	public String getReturnType() {
		return "java.sql.Timestamp";
	}

	/**
	 * The time zone a string is read in.
	 */
	protected TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public Timestamp evaluateTimestamp(Object[] parm, ValueInterface v) throws ExprException {
		if (parm == null || parm.length < 1 || parm.length > 2)
			throw super.evaluationException("Function " + getName() + ": value [, format] arguments expected");
		Object o = parm[0];
		if (o == null)
			return null;
		if (o instanceof Date)
			return new Timestamp(((Date) o).getTime());
		if (o instanceof Number)
			return new Timestamp(((Number) o).longValue());
		if (!(o instanceof String))
			throw super.evaluationException("Function " + getName() + ": cannot convert " + o.getClass().getName() + " to a timestamp");
		String s = ((String) o).trim();
		String[] formats = FORMATS;
		if (parm.length > 1) {
			if (!(parm[1] instanceof String))
				throw super.evaluationException("Function " + getName() + ": format must be a string");
			formats = new String[] { (String) parm[1] };
		}
		for (int i = 0; i < formats.length; i++) {
			SimpleDateFormat f;
			try {
				f = new SimpleDateFormat(formats[i]);
			} catch (IllegalArgumentException e) {
				throw super.evaluationException("Function " + getName() + ": invalid format '" + formats[i] + "'", e);
			}
			f.setLenient(false);
			f.setTimeZone(getTimeZone());
			// The whole string must match the format, not only its beginning.
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return new Timestamp(d.getTime());
		}
		throw super.evaluationException("Function " + getName() + ": cannot convert '" + s + "' to a timestamp");
	}
}
