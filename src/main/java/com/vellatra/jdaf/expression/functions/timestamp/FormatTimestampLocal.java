package com.vellatra.jdaf.expression.functions.timestamp;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * FormatTimestampLocal(timestamp [, format]): the timestamp as text in the local time zone, with
 * a SimpleDateFormat pattern such as 'yyyy-MM-dd HH:mm'; without one as yyyy-MM-dd HH:mm:ss.SSS.
 * A null timestamp gives null.
 */
public class FormatTimestampLocal extends AbstractFunction {

	public String getName() {
		return "formattimestamplocal";
	}

	public String getReturnType() {
		return "java.lang.String";
	}

	/**
	 * The time zone the timestamp is written in.
	 */
	protected TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		if (parm == null || parm.length < 1 || parm.length > 2)
			throw super.evaluationException("Function " + getName() + ": timestamp [, format] arguments expected");
		if (parm[0] == null)
			return null;
		if (!(parm[0] instanceof Date))
			throw super.evaluationException("Function " + getName() + ": first argument must be a timestamp");
		String format = "yyyy-MM-dd HH:mm:ss.SSS";
		if (parm.length > 1) {
			if (!(parm[1] instanceof String))
				throw super.evaluationException("Function " + getName() + ": format must be a string");
			format = (String) parm[1];
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat(format);
			f.setTimeZone(getTimeZone());
			return f.format((Date) parm[0]);
		} catch (IllegalArgumentException e) {
			throw super.evaluationException("Function " + getName() + ": invalid format '" + format + "'", e);
		}
	}
}
