package com.vellatra.jdaf.global;

import java.math.BigDecimal;

/**
 * Writes doubles the same way whatever the locale: a point as decimal separator, no exponent and
 * no trailing zeros, e.g. 2.50 as "2.5", 3.0 as "3" and 1e21 as "1000000000000000000000".
 */
public class DoubleFormat {

	private DoubleFormat() {
	}

	public static String format(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		if (d == 0) {
			return "0";
		}
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}
}
