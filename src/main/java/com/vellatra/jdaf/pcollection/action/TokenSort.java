/*
 * Sort variant that compares rows by one numeric token per sort key. For each key it splits the
 * column text by delim, takes the token at position token and compares the values as doubles.
 * Example: with delim ";" and token 1, "a;3.5;x" compares as 3.5. Text that does not parse as a
 * number throws NumberFormatException.
 */
package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.pcollection.Row;

public class TokenSort extends Sort {

	// index of the token to compare
	private int token = 0;
	// token delimiter
	private String delim = ";";

	public void setToken(int index) {
		token = index;
	}

	public void setDelimiter(String delimiter) {
		delim = delimiter;
	}

	protected int compare(Row r1, Row r2) {
		for (int i = 0; i < count; i++) {
			int c = 0;
			int oi = orderIdx[i];
			StringTokenUtil st1 = new StringTokenUtil(r1.column(oi).toString(), delim, token + 1);
			StringTokenUtil st2 = new StringTokenUtil(r2.column(oi).toString(), delim, token + 1);

			double d1 = Double.parseDouble(st1.getToken(token));
			double d2 = Double.parseDouble(st2.getToken(token));

			if (d1 < d2)
				c = -1;
			else if (d1 > d2)
				c = 1;
			else
				c = 0;

			if (c != 0) {
				if (orderAsc[i])
					return c;
				else
					return -c;
			}
		}
		return 0;
	}

	public static void main(String[] args) {
		new TokenSort();
	}

}
