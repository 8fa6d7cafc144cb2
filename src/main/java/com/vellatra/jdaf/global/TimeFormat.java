package com.vellatra.jdaf.global;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The framework's date and time format, "yyyy-MM-dd HH:mm:ss" in the given locale and time zone
 * (JDAFParam.TimeFormat() builds it from the jdaf locale and calendar settings).
 */
public class TimeFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public TimeFormat(Locale locale, TimeZone zone) {
		super(PATTERN, locale);
		setTimeZone(zone);
	}
}
